/*
 * An overlay that draws an effect's texture inside a rectangle the user can drag, scale and select
 * by touching near the screen centre. Its starting rectangle comes from the effect's layout for
 * the current viewport and orientation. Drags and scales go through the base class's translate and
 * setRect, and both pass through the clamping makeRect below. While the overlay is selected,
 * drawing uses a separate matrix that moveTo builds around the touch point, so selection never
 * changes the stored position.
 */
package app.preview;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;

import app.gl.EffectPipeline;
import app.gl.Matrix2;
import app.effect.ObjectEffect;
import transform.RectTransform;
import render.geometry.GeometryUtils;
import app.screen.Orientation;
import app.media.OrientedRect;

class DraggableOverlay extends Overlay implements Interactable {
    private final ObjectEffect renderer;
    private final Matrix2 selectedMatrix = new Matrix2();
    private volatile boolean selected = false;

    DraggableOverlay(ObjectEffect renderer) {
        this.renderer = renderer;
        // The base constructor has already filled viewport and orientation, so layout receives
        // real values; setPosition then runs the result through makeRect's clamping.
        setPosition(renderer.layout(getViewport(), getOrientation()));
    }

    /**
     * Builds selectedMatrix for a shrunken copy of the overlay at the touch point and leaves
     * position untouched. The longer side is capped at getEnvironment().scale(60), and the other
     * side follows the aspect ratio. For example, a 300x150 rect with a cap of 120 becomes 120x60.
     * The copy sits up and to the left of the point: three quarters of its width and height lie
     * before it.
     */
    private void moveTo(PointF point) {
        final float keyDimension=getEnvironment().scale(60);
        float aspect=(float)getPosition().width() / getPosition().height();
        float dimension=Math.max(getPosition().width(), getPosition().height());
        if (dimension>keyDimension)
            dimension=keyDimension;
        float width,height;
        if (getPosition().width()>getPosition().height()) {
            width=dimension;
            height=(1/aspect)*width;
        }
        else {
            height=dimension;
            width=aspect*height;
        }

        OrientedRect position=new OrientedRect(getOrientation(),
                point.x-width*0.75f, point.y-height*0.75f, point.x+width*0.25f, point.y+height*0.25f);
        selectedMatrix.setIdentity();
        // This is the same mapping as Overlay.buildPositionMatrix: translate to the NDC centre,
        // then scale by half the NDC extent, which maps a -1..1 quad onto the rectangle.
        final RectF ndcTransform = GeometryUtils.rectToNdcRectFor(position, viewport);
        final float scaleX = ndcTransform.right - ndcTransform.left;
        final float scaleY = ndcTransform.top - ndcTransform.bottom;

        Matrix.translateM(selectedMatrix.values, 0, ndcTransform.centerX(), ndcTransform.centerY(), 0);
        Matrix.scaleM(selectedMatrix.values, 0, scaleX / 2f, scaleY / 2f, 1);
    }

    @Override
    public void onViewportChanged(int width, int height, Orientation orientation) {
        // Only an orientation change is handled here; with the same orientation the call returns
        // before the base class records the new size.
        if (getOrientation() == orientation) {
            return;
        }

        super.onViewportChanged(width, height, orientation);

        // Despite their names, left and top hold the centre, and centerX and centerY hold the
        // width and height. The two centres swap axes and one of them is mirrored, while the size
        // is kept. For example, with centre (100,50), size 40x20 and a change to LANDSCAPE with
        // height 400, left becomes 300 and the new rect is (30,290,70,310).
        float left = getPosition().centerX();
        float top = getPosition().centerY();
        float centerX = getPosition().width();
        float centerY = getPosition().height();

        switch (orientation) {
            case LANDSCAPE:
                left = height - left;
                break;
            default:
                top = width - top;
                break;
        }

        setPosition(new OrientedRect(orientation,
                                     top - centerX / 2f, left - centerY / 2f,
                                     top + centerX / 2f, left + centerY / 2f));
    }


    // keeps at least half of the overlay inside the viewport
    @Override
    protected RectF makeRect(float left, float top, float right, float bottom) {
        // The result is the base class's shared tempRect. Each edge is shifted back by
        // translation, keeping the size. For example, with width 100 and left -80, left becomes
        // -50 and right becomes 50. Because the right and bottom checks run last, they win when
        // both sides overflow.
        RectF result = super.makeRect(left, top, right, bottom);
        float currentWidth = Math.abs(left - right);
        float currentHeight = Math.abs(top - bottom);

        if (left < -currentWidth / 2f) {
            result.left = -currentWidth / 2f;
            result.right = result.left + currentWidth;
        }
        if (right > viewport.getWidth() + currentWidth / 2f) {
            result.right = viewport.getWidth() + currentWidth / 2f;
            result.left = result.right - currentWidth;
        }
        if (top < -currentHeight / 2f) {
            result.top = -currentHeight / 2f;
            result.bottom = result.top + currentHeight;
        }
        if (bottom > viewport.getHeight() + currentHeight / 2f) {
            result.bottom = viewport.getHeight() + currentHeight / 2f;
            result.top = result.bottom - currentHeight;
        }

        return result;
    }

    @Override
    protected Matrix2 getPositionMatrix() {
        if (selected) {
            return selectedMatrix;
        }

        return super.getPositionMatrix();
    }

    @Override
    public void onDragStart() {

    }

    @Override
    public void applyScale(float multiplier) {
        // The scaled size is capped to the viewport with the aspect ratio kept, and the width cap
        // takes priority. For example, 200x100 in a 400x300 viewport with multiplier 3 becomes
        // 400x200.
        if (multiplier == 1) {
            return;
        }

        float newWidth = getWidth() * multiplier;
        float newHeight = getHeight() * multiplier;

        if (newWidth > viewport.getWidth()) {
            newWidth = viewport.getWidth();
            newHeight = newWidth * (getHeight() / getWidth());
        }
        else if (newHeight > viewport.getHeight()) {
            newHeight = viewport.getHeight();
            newWidth = newHeight * (getWidth() / getHeight());
        }

        RectF rect = getPosition();
        // Resizes about the current centre, and setRect then applies makeRect's clamping.
        setRect(rect.centerX() - newWidth / 2, rect.centerY() - newHeight / 2,
               rect.centerX() + newWidth / 2, rect.centerY() + newHeight / 2);
    }

    @Override
    public boolean isDraggable() {
        return true;
    }

    @Override
    protected void setupDraw(EffectPipeline pipeline) {
        // Overlay.draw calls this between its two setTransform calls, so the whole texture lands
        // in whichever rectangle getPositionMatrix returned.
        pipeline.drawWithEffect(RectTransform.FULL, renderer.getTexture());
    }

    @Override
    protected void setupViewport() {
        // NOP
    }

    @Override
    protected void restoreViewport() {
        // NOP
    }

    @Override
    public void onDragEnd() {
        //NOP
    }

    @Override
    public void markDirty() {
        super.markDirty();
        // Besides raising the flag, this releases the effect's texture. Since prepare calls
        // markDirty whenever the overlay is clean, each such prepare also releases it.
        renderer.releaseTexture();
    }

    boolean isSelected() {
        return selected;
    }

    void updateSelection(PointF touchPoint) {
        PointF env=getEnvironment().getCenterPoint();
        // The test uses the distance from the screen centre to the touch, not the overlay's own
        // rect. moveTo runs before selected is set, so the volatile flag never exposes a stale
        // matrix to draw.
        if (GeometryUtils.distance(env, touchPoint) <= getEnvironment().scale(60)) {
            moveTo(touchPoint);
            selected = true;
        }
        else {
            selected = false;
        }
    }
}
