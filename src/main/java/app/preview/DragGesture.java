/*
 * Drives one drag of a single interactable target. Each move event, delivered here through
 * onLongPress, shifts the target by the offset from the last point and stores the new point. It
 * also updates selection for draggable overlays and tells the move listener. onScroll and
 * clearPressed both end the drag by passing the last point to the release listener. The remaining
 * callbacks decline the event.
 */
package app.preview;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

class DragGesture implements GestureListener {
    private final Interactable target;
    private final PointF lastPoint;
    private final MoveListener moveListener;
    private final ReleaseListener releaseListener;

    DragGesture(Interactable target, PointF draggingFrom, MoveListener moveListener, ReleaseListener releaseListener) {
        this.target = target;
        // The caller's PointF is kept and changed in place, so the caller also sees the latest
        // finger position.
        this.lastPoint = draggingFrom;
        this.moveListener = moveListener;
        this.releaseListener = releaseListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onReset() {
        // nop
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A scroll ends the drag and reports where the finger last was.
        releaseListener.onRelease(target, lastPoint);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent e) {
        // Moves by the offset since the previous event. For example, a last point of (100,50) and
        // an event at (130,40) translates by (30,-10).
        target.translate(e.getX() - lastPoint.x, e.getY() - lastPoint.y);
        lastPoint.x = e.getX();
        lastPoint.y = e.getY();
        if (target instanceof DraggableOverlay) {
            ((DraggableOverlay) target).updateSelection(lastPoint);
        }
        moveListener.onMoved(target);
        return true;
    }


    @Override
    public boolean onSingleTap(MotionEvent e) {
        return true;
    }

    @Override
    public void clearPressed() {
        releaseListener.onRelease(target, lastPoint);
    }

    @Override
    public boolean onUp(MotionEvent e) {
        return false;
    }

    interface MoveListener {
        void onMoved(Interactable effect);
    }

    interface ReleaseListener {
        void onRelease(Interactable effect, PointF point);
    }
}
