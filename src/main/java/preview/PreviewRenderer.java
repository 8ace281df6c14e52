/*
 * Draws the preview on each render pass. It clears the screen and draws the frame source's texture
 * on a mesh placed by GeometryUtils, falling back to the fullFrame quad when no frame is
 * available. It then draws the source's content, and finally the camera box when the call mode is
 * Standard. The mesh is rebuilt only when dirty is set or the frame's size or rotation differs
 * from the cached viewport. queueFrameSource and requestRefresh defer their work through post,
 * while setCameraSource assigns directly.
 */
package preview;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.bravaren.manycam.CallMode;

import app.media.Color;
import app.media.OrientedSize;
import app.media.Size2;
import app.preview.PipBox;
import app.preview.PreviewBox;
import app.render2.CapturedFrame;
import render.geometry.GeometryUtils;
import app.gl.BaseRenderer;
import app.gl.EffectPipeline;
import app.gl.ScreenInfo;
import app.gl.Texture;
import transform.RectTransform;

import java.util.Objects;

public class PreviewRenderer extends BaseRenderer {
    /**
     * Cached frame size, transposed for 90 and 270 degree rotations; e.g. a 1280x720 frame at 90
     * is stored as 720x1280.
     */
    private final OrientedSize viewport = new OrientedSize();
    private final RectTransform fullFrame;
    private RectTransform previewMesh;
    private PreviewBox frameSource;
    private PipBox cameraSource;
    private int rotation;

    private volatile boolean snapshotEnabled = true;

    @SuppressLint("CheckResult")
    public PreviewRenderer() {
        getScene().getVideoModeChanges()
                .subscribe(this::onModeChanged);
        // A quad spanning the whole NDC range from (-1,1) to (1,-1), drawn when there is no frame.
        fullFrame = RectTransform.fromBounds(-1f, 1f, 1f, -1f);
        fullFrame.setColor(new Color(1f, 0f, 0f, 0f));
    }

    private void applyFrameSize(CapturedFrame frame) {
        // A null frame empties the viewport, which makes updateVertices fall back to the
        // full-screen rect.
        if (frame == null) {
            viewport.withSize(0, 0);
            rotation = 0;
        } else {
            viewport.withSize(frame.getWidth(), frame.getHeight());
            rotation = frame.getRotation();

            if (rotation == 90 || rotation == 270) {
                viewport.transpose();
            }
        }
    }

    private void drawSnapshot(EffectPipeline shader) {
        // Throws NullPointerException if setCameraSource has not supplied a box while snapshots
        // are enabled.
        PipBox buffer = Objects.requireNonNull(cameraSource);
        if (!buffer.isHittable()) {
            return;
        }
        CapturedFrame snapshot = buffer.getTexture();
        // The frame reference is released in finally, so a failed draw still gives it back.
        if (snapshot != null) {
            try {
                shader.drawWithEffect(buffer.buildTexture(getSize()), snapshot.getFrame());
            } finally {
                snapshot.releaseRef();
            }
        } else {
            shader.draw(buffer.buildTexture(getSize()));
        }
    }

    private boolean needsUpdate(CapturedFrame frame) {
       // dirty forces a rebuild after a refresh or after a new frame source is set.
       if (dirty) {
           return true;
       }
        if (frame == null) {
            // A null frame needs an update only while the viewport still holds a non-empty size.
            return !viewport.isEmpty();
        } else {
            Texture texture = frame.getFrame();
            // Compares the rotation and the texture's width and height against the cached values.
            return frame.getRotation() != rotation ||
                    texture.getWidth() != viewport.getWidth() ||
                    texture.getHeight() != viewport.getHeight();
        }
    }

    private void onModeChanged(CallMode mode) {
        // The camera box is drawn only in Standard mode.
        snapshotEnabled = mode == CallMode.Standard;
    }

    public void requestRefresh() {
        // Deferred through post, as queueFrameSource is; the next needsUpdate then sees dirty and
        // rebuilds the mesh.
        post(this::resetRenderer);
    }

    public void queueFrameSource(PreviewBox source) {
        post(() -> setFrameSource(source));
    }

    public void setCameraSource(PipBox source) {
        cameraSource = source;
    }

    protected void updateVertices() {
        Size2 extentSize = getSize();

        // With no surface size or an empty viewport the mesh covers the whole screen; otherwise
        // the surface rect is passed through fitRectToAspect with the viewport and converted to
        // NDC.
        RectF coordsRect = extentSize == null || viewport.isEmpty()
                ? new RectF(-1, 1, 1, -1) : GeometryUtils.rectToNdcRectFor(
                GeometryUtils.fitRectToAspect(
                        new RectF(0, 0, extentSize.getWidth(), extentSize.getHeight()),
                        viewport
                ),
                extentSize
        );

        previewMesh = RectTransform.fromRectAndCoords(
                coordsRect,
                ScreenInfo.getInstance().getTextureCoords()
        );
    }

    @Override
    protected void onRender(EffectPipeline effect) {
        // Clearing first means areas outside the fitted frame show the clear color.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (frameSource != null) {
            CapturedFrame snapshot = frameSource.getTexture();

            // The size check runs before drawing, so previewMesh matches this snapshot; the
            // initial 0x0 viewport forces a build on the first frame.
            if (needsUpdate(snapshot)) {
                applyFrameSize(snapshot);
                updateVertices();
            }

            if (snapshot != null) {
                try {
                    effect.drawWithEffect(previewMesh, snapshot.getFrame());
                } finally {
                    snapshot.releaseRef();
                }
            } else {
                effect.draw(fullFrame);
            }
            frameSource.getContent().draw(effect);
        } else {
            effect.draw(fullFrame);
        }

        if (snapshotEnabled) {
            drawSnapshot(effect);
        }
    }

    private void resetRenderer() {
        stats.reset();
        dirty = true;
    }

    private void setFrameSource(PreviewBox source) {
        frameSource = source;

        dirty = true;
    }

}
