/*
 * Routes touch gestures to a list of interactable objects that are laid out, prepared and drawn in
 * list order. The list is read and changed only while glLock is held. onDown picks the topmost
 * object under the finger, and move events then translate it, but only when the gesture's first
 * measured speed is slow. Pinch gestures resize the object under the focus point. A single tap on
 * a draggable object hands control to a DragGesture, which removes the object when it is released
 * near the screen centre. resetGesture clears per-gesture state at each onDown and clearPressed.
 */
package app.preview;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;

import app.gl.EffectPipeline;
import app.screen.Orientation;
import app.session.AnalyticsEvents;
import render.geometry.GeometryUtils;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Random;

public class ObjectTouchHandler extends GlComponent implements GestureListener {
    /**
     * List order is draw order: later entries are drawn on top and are hit-tested first.
     */
    private final LinkedList<Interactable> objects = new LinkedList<>();
    private final PointF lastTouch = new PointF();
    private Interactable activeObject;
    private boolean velocityChecked = false;
    private boolean movingSlowly = false;
    private boolean scaling = false;
    private final VelocityTracker velocityTracker = VelocityTracker.obtain();
    private final PaneEnvironment host;
    private Interactable scaleTarget;

    ObjectTouchHandler(PaneEnvironment host) {
        this.host = host;
    }

    // Shifts a new object by a random step when it lands exactly on an existing one
    private void avoidOverlap(Interactable obj2) {
        boolean noOverlap = objects.stream().noneMatch(obj -> obj.getPosition().equals(obj2.getPosition()));
        if (noOverlap) {
            return;
        }
        Random random = new Random();
        int dp = Math.round(getEnvironment().scale(10));
        // Each axis gets a whole multiple of dp from -2dp to 2dp. For example, nextInt results 4
        // and 2 give (2dp, 0). A (0,0) pick becomes (dp,0) so the object always moves.
        int x = (random.nextInt(5) - 2) * dp;
        int y = (random.nextInt(5) - 2) * dp;
        if (x == 0 && y == 0) {
            x = dp;
        }
        obj2.translate(x, y);
    }

    /**
     * Walks the list from the end, so the object drawn last, the one on top, wins when objects
     * overlap.
     */
    private Interactable findObjectAt(float x, float y) {
        glLock.lock();
        try {
            ListIterator<Interactable> iterator = objects.listIterator(objects.size());
            while (iterator.hasPrevious()) {
                final Interactable obj = iterator.previous();
                if (obj.contains2(x, y)) {
                    return obj;
                }
            }
        } finally {
            glLock.unlock();
        }
        return null;
    }

    /**
     * Speed is in pixels per second because of the 1000 ms unit. For example, vx 1500 and vy 2000
     * give 2500, which is not below 2500, so that gesture counts as fast.
     */
    private boolean isSlowMotion(MotionEvent event) {
        velocityTracker.addMovement(event);
        velocityTracker.computeCurrentVelocity(1000);
        velocityTracker.getXVelocity();
        float vx = velocityTracker.getXVelocity();
        float vy = velocityTracker.getYVelocity();
        double velocity = Math.sqrt(vx * vx + vy * vy);
        return velocity < 2500;
    }

    /**
     * Used as the DragGesture move listener, so after every step the host visibility follows the
     * overlay's selected state.
     */
    private void dispatchTap(Interactable tappedInteractable) {
        if (tappedInteractable instanceof DraggableOverlay) {
            DraggableOverlay overlay = (DraggableOverlay) tappedInteractable;
            host.setVisibleState(overlay.isSelected());
        }
    }

    private void scheduleRemoval(final Interactable remove) {
        removeObject(remove);
    }

    /**
     * The removal is posted, not run inline, so the list changes outside the current gesture
     * callback.
     */
    private void onObjectReleased(Interactable interactable, PointF point) {
        host.onDismiss();
        // An object released close to the centre is removed
        if (GeometryUtils.distance(getEnvironment().getCenterPoint(), point) <= getEnvironment().scale(60)) {
            AnalyticsEvents.reportEffectRemoved("Object");
            post(() -> this.scheduleRemoval(interactable));
        }
    }

    /**
     * Clears all per-gesture state, including tracked velocity samples, so a new gesture is not
     * judged by the previous one.
     */
    private void resetGesture() {
        movingSlowly = false;
        velocityChecked = false;
        activeObject = null;
        scaleTarget = null;
        scaling = false;
        velocityTracker.clear();
    }

    /**
     * Passes the new viewport size and orientation to every object under the lock, in list order.
     */
    void relayout(int width, int height, Orientation orientation) {
        glLock.lock();
        try {
            for (Interactable object : objects) {
                object.onViewportChanged(width, height, orientation);
            }
        } finally {
            glLock.unlock();
        }
    }

    /**
     * Only draggable objects switch the host to a DragGesture; the tap point becomes the drag's
     * starting point.
     */
    @Override
    public boolean onSingleTap(MotionEvent e) {
        glLock.lock();
        try {
            Interactable interactable = findObjectAt(e.getX(), e.getY());
            if (interactable != null && interactable.isDraggable()) {
                host.setGestureListener(new DragGesture(interactable, new PointF(e.getX(), e.getY()),
                                                  this::dispatchTap, this::onObjectReleased));
                return true;
            }
            return false;
        } finally {
            glLock.unlock();
        }
    }

    /**
     * Records the hit object and its start point, but returns false even on a hit.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        resetGesture();
        Interactable interactable = findObjectAt(e.getX(), e.getY());
        if (interactable == null) {
            return false;
        }
        velocityTracker.addMovement(e);
        this.activeObject = interactable;
        this.lastTouch.x = e.getX();
        this.lastTouch.y = e.getY();
        this.activeObject.onDragStart();
        return false;
    }

    @Override
    public void onReset() {
        if (scaleTarget != null) {
            scaleTarget.onDragEnd();
        }
        scaleTarget = null;
    }

    /**
     * Rejects pinches whose span reaches twice the object's size on either axis. For example, an
     * object 200 wide refuses a pinch with a horizontal span of 400.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Interactable interactable = findObjectAt(detector.getFocusX(), detector.getFocusY());
        if (interactable == null) {
            return false;
        } else if (detector.getCurrentSpanX() >= interactable.getWidth() * 2
                   || detector.getCurrentSpanY() >= interactable.getHeight() * 2) {
            return false;
        }
        this.scaleTarget = interactable;
        scaling = true;
        return true;
    }

    /**
     * Nudges the object away from an identical position before appending it, which puts it on top.
     */
    void addObject(Interactable interactable) {
        glLock.lock();
        try {
            avoidOverlap(interactable);
            objects.addLast(interactable);
        } finally {
            glLock.unlock();
        }
    }

    void removeObject(Interactable interactable) {
        glLock.lock();
        try {
            objects.remove(interactable);
        } finally {
            glLock.unlock();
        }
    }

    @Override
    public void clearPressed() {
        if (activeObject != null) {
            activeObject.onDragEnd();
            resetGesture();
        }
    }

    /**
     * Unlike findObjectAt, this takes the first match in list order, the bottom-most object at the
     * scroll's start point, and ends its drag.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        glLock.lock();
        try {
            Optional<Interactable> iop = objects.stream()
                                                .filter(obj -> obj.contains2(e1.getX(), e1.getY()))
                                                .findFirst();
            iop.ifPresent(Interactable::onDragEnd);
            return iop.isPresent();
        } finally {
            glLock.unlock();
        }
    }

    public void draw(final EffectPipeline pipeline) {
        glLock.lock();
        try {
            objects.forEach(object -> object.draw(pipeline));
        } finally {
            glLock.unlock();
        }
    }

    /**
     * Only marks each object dirty; the objects are not removed from the list.
     */
    public void release() {
        glLock.lock();
        try {
            objects.forEach(Interactable::markDirty);
        } finally {
            glLock.unlock();
        }
    }

    public void prepare() {
        glLock.lock();
        try {
            objects.forEach(Interactable::prepare);
        } finally {
            glLock.unlock();
        }
    }

    /**
     * Calls onDragStart on every scale step, so the object keeps its active state for the whole
     * pinch.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (scaleTarget != null) {
            scaleTarget.applyScale(detector.getScaleFactor());
            scaleTarget.onDragStart();
            return true;
        }
        return false;
    }

    /**
     * Ignored while scaling or without an active object. Speed is measured once per gesture, on
     * the first move after onDown.
     */
    @Override
    public boolean onLongPress(MotionEvent e) {
        if (activeObject == null || scaling) {
            return false;
        }
        // The drag only follows the finger when the gesture started slowly
        if (!velocityChecked) {
            movingSlowly = isSlowMotion(e);
            velocityChecked = true;
        }
        if (movingSlowly) {
            float dx = e.getX() - lastTouch.x;
            float dy = e.getY() - lastTouch.y;
            activeObject.translate(dx, dy);
            lastTouch.x = e.getX();
            lastTouch.y = e.getY();
        }
        return true;
    }

    /**
     * Ends the drag of the active object; the other gesture state stays until the next reset.
     */
    @Override
    public boolean onUp(MotionEvent e) {
        if (activeObject != null) {
            activeObject.onDragEnd();
            activeObject = null;
        }
        return false;
    }
}
