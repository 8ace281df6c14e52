/*
 * A rectangle drawn over the GL preview, kept as a pixel position inside a viewport size and
 * turned into a matrix that maps a quad into normalized device coordinates. setRect, translate and
 * setPosition change the position under the shared glLock, pass it through makeRect, and mark the
 * matrix stale. On the render thread, prepare rebuilds the matrix and draw then applies it. draw
 * sets the position matrix, lets setupDraw render, and switches back to the overlay matrix.
 */
package app.preview;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.Matrix;

import com.bravaren.manycam.ui.widgets.OpenGLView;

import app.gl.EffectPipeline;
import app.gl.Matrix2;
import render.geometry.GeometryUtils;
import app.logging.LoggerFacade;
import app.screen.Orientation;
import app.media.OrientedRect;
import app.media.OrientedSize;
import app.media.Size2;

import java.util.Locale;

public abstract class Overlay extends GlComponent {
    private final Matrix2 positionMatrix = new Matrix2();
    private final Matrix2 overlayMatrix = new Matrix2();
    /**
     * prepare treats an overlay whose flag is clear as needing a rebuild.
     */
    private boolean dirty = false;
    private boolean matrixStale = false;
    /**
     * Every makeRect call reuses this object, so its values are overwritten on the next call;
     * applyRect copies them out at once.
     */
    private final RectF tempRect = new RectF();
    protected Size2 viewport;
    protected Orientation orientation;
    protected OrientedRect position;

    protected Overlay() {
        Size2 viewport = getEnvironment().getSize();
        // Keeps its own OrientedSize built from the screen size rather than holding the
        // environment's object.
        this.viewport = new OrientedSize(viewport.getWidth(), viewport.getHeight());
        this.orientation = getEnvironment().getOrientation();
        position = new OrientedRect();
        invalidateMatrix();
    }

    public static void checkGlError(String op) {
        int error;
        // Throws on the first pending error, so only one code is reported and any further queued
        // errors remain.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            if (op != null) {
                throw new GLException(error, op);
            } else {
                throw new GLException(error);
            }
        }
    }

    public static void logGlError(String op) {
        int error;
        error = GLES20.glGetError();
        if (error != GLES20.glGetError()) {
            LoggerFacade.error("OpenGL", String.format(Locale.US, "OpenGL failure in %s, code = %d", op, error));
        }
    }

    public static void assertRenderThread() {
        // Compares the calling thread's id with the id that OpenGLView reports for its render
        // thread.
        if (OpenGLView.getRenderThreadId() != Thread.currentThread().getId()) {
            throw new RuntimeException("This operation may only be performed in render thread");
        }
    }

    private void applyRect(RectF rect) {
        // Writes into the existing position object, so references obtained from getPosition see
        // the change.
        position.left = rect.left;
        position.top = rect.top;
        position.right = rect.right;
        position.bottom = rect.bottom;
        onPositionChanged(position);
    }

    public void onViewportChanged(int width, int height, Orientation orientation) {
        glLock.lock();
        try {
            viewport.withSize(width, height);
            this.orientation = orientation;
            // Rebuilds the matrix right away under the lock instead of marking it stale, then
            // throws if GL reports an error.
            updateMatrix();

            checkGlError("onViewportChanged failed");
        } finally {
            glLock.unlock();
        }
    }

    protected RectF makeRect(float left, float top, float right, float bottom) {
        tempRect.left = left;
        tempRect.top = top;
        tempRect.right = right;
        tempRect.bottom = bottom;

        return tempRect;
    }

    protected Matrix2 getOverlayMatrix() {
        return overlayMatrix;
    }

    protected Matrix2 getPositionMatrix() {
        return positionMatrix;
    }

    public final Orientation getOrientation() {
        return orientation;
    }

    public final OrientedRect getPosition() {
        return position;
    }

    public final Size2 getViewport() {
        return viewport;
    }

    public void onViewportUpdate(Size2.AspectRatio ratio) {
        invalidateMatrix();
    }

    public void translate(float deltaX, float deltaY) {
        glLock.lock();
        try {
            applyRect(makeRect(position.left + deltaX,
                               position.top + deltaY,
                               position.right + deltaX,
                               position.bottom + deltaY));
        } finally {
            glLock.unlock();
        }
    }

    protected void onPositionChanged(OrientedRect rect) {
        invalidateMatrix();
    }

    public void clearDirty() {
        dirty = false;
    }

    public final float getHeight() {
        return this.position.height();
    }

    public final float getWidth() {
        return this.position.width();
    }

    protected final void invalidateMatrix() {
        matrixStale = true;
    }

    protected void restoreViewport() {
        GLES20.glViewport(0, 0, viewport.getWidth(), viewport.getHeight());
    }

    public void setRect(float left, float top, float right, float bottom) {
        glLock.lock();
        try {
            applyRect(makeRect(left, top, right, bottom));
        } finally {
            glLock.unlock();
        }
    }

    public void setPosition(OrientedRect rect) {
        glLock.lock();
        try {
            // makeRect runs first so that subclass clamping applies, and the orientation is then
            // taken from the given rect.
            RectF rotated = makeRect(rect.left, rect.top, rect.right, rect.bottom);
            position.setOrientation(rect.getOrientation());
            applyRect(rotated);
        } finally {
            glLock.unlock();
        }
    }

    protected void setupViewport() {
        GLES20.glViewport(0, 0, viewport.getWidth(), viewport.getHeight());
    }

    protected void updateMatrix() {
        buildPositionMatrix();
    }

    protected void setupDraw(EffectPipeline pipeline) {

    }

    public void draw(EffectPipeline pipeline) {
        assertRenderThread();

        setupViewport();
        // The position matrix is active only while setupDraw runs; afterwards the transform
        // returns to the overlay matrix and the viewport is restored.
        pipeline.setTransform(getPositionMatrix());
        setupDraw(pipeline);
        pipeline.setTransform(getOverlayMatrix());
        restoreViewport();
    }

    /**
     * For example, with a 1000x500 viewport and position (250,125,750,375), the NDC rect is
     * (-0.5,0.5,0.5,-0.5), giving translation (0,0) and scale (0.5,0.5).
     */
    protected void buildPositionMatrix() {
        positionMatrix.setIdentity();
        RectF ndc = GeometryUtils.rectToNdcRectFor(this.position, viewport);
        float scaleX = ndc.right - ndc.left;
        float scaleY = ndc.top - ndc.bottom;
        Matrix.translateM(positionMatrix.values, 0, ndc.centerX(), ndc.centerY(), 0);
        Matrix.scaleM(positionMatrix.values, 0, scaleX / 2, scaleY / 2, 1);
    }

    public void markDirty() {
        assertRenderThread();
        dirty = true;
    }

    public void prepare() {
        assertRenderThread();

        // A clean overlay is marked dirty and its matrix rebuilt, so the first prepare after
        // clearDirty always rebuilds.
        if (!dirty) {
            markDirty();
            matrixStale = true;
        }

        if (matrixStale) {
            try {
                updateMatrix();
            } finally {
                // Cleared even if updateMatrix throws.
                matrixStale = false;
            }
        }
    }

    public boolean contains(float x, float y) {
        // Subclasses can turn off hit testing by overriding isHittable.
        return isHittable() && position.contains(x, y);
    }

    public boolean isHittable() {
        return true;
    }
}
