/*
 * Draws the live preview box: the current preview frame fitted into a mask rectangle, a
 * deletion-area image over it while a deletion mode is set, and the frame's own content on top.
 * The rotation and rotated size of the last drawn frame are cached, so the mask is rebuilt only
 * when they change. The aspect ratio from onViewportUpdate decides both the box rectangle and the
 * mask used before any frame arrives. Presses go to the frame's content first; a press inside the
 * box arms a flag that the matching up event turns into a hide-zone check, and fast swipes are
 * reported as a start corner and direction, both turned by the screen orientation.
 */
package app.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.bravaren.manycam.R;

import app.render2.CapturedFrame;
import app.gl.EffectPipeline;
import app.gl.ScreenInfo;
import app.gl.Texture;
import app.layout.AspectCalculator;
import app.media.Corner;
import app.media.OrientedSize;
import app.media.Rotation;
import app.media.Size2;
import app.screen.Orientation;
import app.texture.RgbaTexture;
import render.geometry.GeometryUtils;
import transform.RectTransform;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Live preview box; draws the frame of the shown box and the deletion area overlay.
 */
public class DeletionAreaBox extends Overlay implements GestureListener {

    /**
     * Receives the close, refresh, swipe and hide-zone calls this box makes.
     */
    private final Hittable callback;

    public DeletionAreaBox(Hittable callback) {
        this.callback = callback;
    }

    /**
     * Set by onViewportUpdate and must be non-null before applyAspect or updateMatrix run, because
     * a switch on a null enum throws NullPointerException.
     */
    private Size2.AspectRatio aspectRatio;
    private PreviewBox currentFrame = null;
    private RgbaTexture deletionAreaTexture, deletionAreaExtTexture;
    /**
     * mask places the frame in normalized device coordinates; deletionMask is centered on the
     * environment center and sized from the short deletion image.
     */
    private RectTransform mask, deletionMask;
    private DeletionMode deletionMode = DeletionMode.None;
    /**
     * Rotated size of the shown frame; when empty, updateMatrix falls back to a mask built from
     * the aspect ratio alone.
     */
    private final Size2 viewBounds = new OrientedSize();
    private int rotation = 1;
    /**
     * Set by a press inside the box and cleared by the up event or clearPressed.
     */
    private boolean hovered = false;

    private void loadDeletionAreas() {
        try {
            if (deletionAreaTexture != null)
                deletionAreaTexture.delete();
            if (deletionAreaExtTexture != null)
                deletionAreaExtTexture.delete();
        }catch (Exception ignored){}

        // A failure deleting the old texture is ignored so the reload still happens. Both the
        // short and the extended textures are deleted.
        deletionAreaTexture = loadTexture(orientation.isPortrait() ? R.drawable.deletion_area : R.drawable.deletion_area_land);
        deletionAreaExtTexture = loadTexture(orientation.isPortrait() ? R.drawable.deletion_area_ext : R.drawable.deletion_area_ext_land);
        // One mask serves both overlay images, so the extended image is drawn into the rectangle
        // sized from the short one.
        deletionMask = RectTransform.fromRect(GeometryUtils.rectToNdcRectFor(GeometryUtils.rectAround(getEnvironment().getCenterPoint(), deletionAreaTexture), getViewport()));
    }

    private RgbaTexture loadTexture(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        // Copying advances the buffer position, so it is reset to 0 next and upload reads from the
        // start; the cast keeps the call on Buffer's own method.
        bitmap.copyPixelsToBuffer(byteBuffer);
        ((Buffer) byteBuffer).position(0);
        bitmap.recycle();
        RgbaTexture texture = new RgbaTexture("Deletion area");
        texture.bind();
        texture.upload(bitmap.getWidth(), bitmap.getHeight(), byteBuffer);
        return texture;
    }

    // true when the frame's rotation or size differs from the cached bounds
    private boolean needsFrameUpdate(CapturedFrame frame) {
        // With no frame, an update is needed only while bounds are still set, so they are cleared
        // once and then left alone.
        if (frame == null)
            return !viewBounds.isEmpty();
        Texture t = frame.getFrame();
        return frame.getRotation() != rotation ||
                t.getHeight() != viewBounds.getWidth() ||
                t.getWidth() != viewBounds.getHeight();
    }

    private void updateRotation(CapturedFrame frame) {
        if (frame == null) {
            viewBounds.withSize(0, 0);
            rotation = 0;
        } else {
            viewBounds.withSize(frame.getWidth(), frame.getHeight());
            rotation = frame.getRotation();
            // A quarter turn swaps the sides: a 1280x720 frame at rotation 90 gives bounds of
            // 720x1280.
            if (rotation == 90 || rotation == 270)
                viewBounds.transpose();
        }
    }

    private void applyAspect() {
        Size2 viewport = getViewport();
        switch (aspectRatio) {
            case R16TO9 -> {
                setRect(0, 0, viewport.getWidth(), viewport.getHeight());
            }
            case R4TO3 -> {
                float targetWidth;
                float targetHeight;
                // 4:3 stretches the longer side by 4/3: a 1080x1920 viewport gives 1080x2560, a
                // 1920x1080 one gives 2560x1080, and a square viewport takes the second branch.
                if (viewport.getHeight() > viewport.getWidth()) {
                    targetWidth = viewport.getWidth();
                    targetHeight = viewport.getHeight() * 4f / 3f;

                } else {
                    targetWidth = viewport.getWidth() * 4f / 3f;
                    targetHeight = viewport.getHeight();
                }
                setRect(0, 0, targetWidth, targetHeight);
            }
        }
    }

    @Override
    public void onViewportChanged(int w, int h, Orientation o) {
        super.onViewportChanged(w, h, o);
        // The box rectangle is set first; the deletion textures and their mask then follow the new
        // orientation and viewport.
        applyAspect();
        loadDeletionAreas();
    }

    @Override
    public boolean onSingleTap(MotionEvent e) {
        this.callback.onClose();
        return true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // The frame's content gets the press first; only when it declines does a press inside the
        // box's position arm hovered.
        if (currentFrame != null)
            if (currentFrame.getContent().onDown(event)) return true;
        if (getPosition().contains(event.getX(), event.getY())) {
            hovered = true;
            return true;
        }
        return false;
    }

    @Override
    public void onViewportUpdate(Size2.AspectRatio r) {
        aspectRatio = r;
        applyAspect();
        this.callback.refresh();
        super.onViewportUpdate(aspectRatio);
    }


    public enum DeletionMode {
        None, Short, Extended
    }


    @Override
    public void setupDraw(EffectPipeline filter) {
        super.setupDraw(filter);
        // Without a preview box only the mask is drawn, with no deletion overlay and no content.
        if (currentFrame == null) {
            filter.draw(mask);
            return;
        }
        CapturedFrame frame = currentFrame.getTexture();
        if (needsFrameUpdate(frame)) {
            updateRotation(frame);
            updateMatrix();
        }

        if (frame != null) {
            // The frame reference is released in finally, so it is returned even when drawing
            // throws.
            try {
                filter.drawWithEffect(mask, frame.getFrame());
            } finally {
                frame.releaseRef();
                checkGlError("LiveBox draw texture failed");
            }
        } else {
            filter.draw(mask);
        }
        // The overlay is drawn after the frame and before the box content; DeletionMode.None draws
        // no overlay.
        switch (deletionMode) {
            case Short -> filter.drawWithEffect(deletionMask, deletionAreaTexture);
            case Extended -> filter.drawWithEffect(deletionMask, deletionAreaExtTexture);
        }
        currentFrame.getContent().draw(filter);
        checkGlError("LiveBox GL failure");
    }

    @Override
    public void clearPressed() {
        hovered = false;
    }

    public final void setFrame(Item i) {
        // The item must be a PreviewBox or null, otherwise the cast throws ClassCastException.
        currentFrame = (PreviewBox) i;
        invalidateMatrix();
    }

    public void setDeletionMode(DeletionMode d) {
        deletionMode = d;
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Slower motions are ignored. The start point picks a quarter of the box: a start at
        // (100,100) in a 1000x2000 box gives TOP_LEFT.
        if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) < 800f) return false;
        Corner corner;
        if (e1.getX() < getWidth() / 2)
            corner = e1.getY() < getHeight() / 2 ? Corner.TOP_LEFT : Corner.BOTTOM_LEFT;
        else
            corner = e1.getY() < getHeight() / 2 ? Corner.TOP_RIGHT : Corner.BOTTOM_RIGHT;

        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        Rotation rotation = Rotation.UP;
        boolean left = dx < 0;
        boolean up = dy < 0;
        boolean horizontal = Math.abs(dx) > Math.abs(dy);
        // The branches cover every sign combination, with a zero delta counting as right or down,
        // and the longer axis picks the direction: dx=-300, dy=-50 gives LEFT.
        if (left && up)
            rotation = horizontal ? Rotation.LEFT : Rotation.UP;
        else if (!left && up)
            rotation = horizontal ? Rotation.RIGHT : Rotation.UP;
        else if (!left && !up)
            rotation = horizontal ? Rotation.RIGHT : Rotation.DOWN;
        else if (left && !up)
            rotation = horizontal ? Rotation.LEFT : Rotation.DOWN;

        corner = corner.rotate(getOrientation().getAngle());
        rotation = rotation.rotate(getOrientation().getAngle());

        callback.onSwipe(rotation, corner);

        // Returns false even after reporting the swipe, so the caller keeps offering the event to
        // the other listeners.
        return false;
    }

    @Override
    public void updateMatrix() {
        super.updateMatrix();
        // Before any frame, 16:9 fills the whole clip space and 4:3 fits a 4:3 or 3:4 rectangle,
        // matching the orientation, into the box position.
        if (viewBounds.isEmpty()) {
            switch (aspectRatio) {
                case R16TO9 -> {
                    mask = RectTransform.fromBounds(-1f, 1f, 1f, -1f);
                }
                case R4TO3 -> {
                    mask = RectTransform.fromRect(GeometryUtils.rectToNdcRectFor(
                            AspectCalculator.computeFit(orientation,
                                    aspectRatio,
                                    orientation.isLandscape() ? new Size2(4, 3) : new Size2(3, 4),
                                    getPosition()),
                            new Size2((int) getWidth(), (int) getHeight())));
                }
            }
        } else {
            // With a frame, its rotated bounds are fitted into the box position, converted to
            // device coordinates for the box size and paired with the screen's texture
            // coordinates.
            mask = RectTransform.fromRectAndCoords(GeometryUtils.rectToNdcRectFor(
                    AspectCalculator.computeFit(orientation, aspectRatio, viewBounds, getPosition()),
                    new Size2((int) getWidth(), (int) getHeight())),
                    ScreenInfo.getInstance().getTextureCoords());
        }
    }



    @Override
    public void markDirty() {
        super.markDirty();
    }

    @Override
    public boolean onLongPress(MotionEvent e) {
        return currentFrame != null && currentFrame.getContent().onLongPress(e);
    }

    @Override
    public boolean onUp(MotionEvent e) {
        // The hide-zone check runs only after a press armed hovered; hovered is reset even if the
        // check throws, and the event is consumed.
        if (hovered)
            try {
                this.callback.isInHideZone(e.getX(), e.getY());
            } finally {
                hovered = false;
            }
        else return false;
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Scale gestures are declined, so the controller goes on to the next handler.
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onReset() {
    }
}
