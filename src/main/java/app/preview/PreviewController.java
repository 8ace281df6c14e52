/*
 * Connects the preview boxes to touch input and drawing. Touch events feed a ScaleGestureDetector
 * and, outside pinches, a GestureDetector, whose callbacks go first to a selected handler and
 * then, in list order, to the object touch handler, the box manager and the live box, stopping at
 * the first that consumes them. The enabled flag stays false until the first viewport change and
 * gates both input and onDraw. onDraw prepares the boxes under the GL lock and then draws the
 * layers in a fixed order. Resolution and call-mode streams update the aspect ratio and the frame
 * in the live box, and pane events reach an optional external callback through a forwarding
 * object.
 */
package app.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLES20;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import app.contract.AuthFlow;
import app.di2.Injector;
import app.functional.Optional;
import app.gl.EffectPipeline;
import app.logging.LoggerFacade;
import app.media.OrientedRect;
import app.media.Corner;
import app.media.OrientedSize;
import app.media.Rotation;
import app.media.Size2;
import app.screen.Orientation;
import app.session.AppSettings;
import app.source.ActiveSource;
import com.bravaren.manycam.CallMode;
import preview.PreviewRenderer;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public final class PreviewController implements GestureDetector.OnGestureListener, AuthFlow {

    private final PreviewBoxManager boxManager;
    private final DeletionAreaBox liveBox;
    private final PreviewPane panZoom;
    private final ObjectTouchHandler objectTouch;
    /**
     * False until onViewportChanged runs; the touch, gesture and draw entry points return early
     * while it is false.
     */
    private volatile boolean enabled = false;
    private final GestureDetector gestureDetector;
    @Inject TextureCache stateListener;
    private CallMode mode = CallMode.Standard;
    @Inject AppSettings appModel;
    @Inject PreviewRenderer renderer;
    private static final String TAG = PreviewController.class.getSimpleName();
    /**
     * Chosen through liveBoxCallback; it sees each gesture before the handlers list and is cleared
     * on dismiss.
     */
    private GestureListener selectedHandler;
    /**
     * Holds the last viewport size, which onDraw uses to restore glViewport.
     */
    private final Size2 transform = new OrientedSize();
    private final List<GestureListener> handlers = new ArrayList<>();
    @Inject Context context;
    private final ScaleGestureDetector scaleDetector;
    /**
     * gestureActive is true during a pinch and lastScaleTime records when the last pinch ended;
     * onTouchEvent uses both to hold back other gestures.
     */
    private volatile boolean gestureActive = false;
    private volatile long lastScaleTime = 0;
    /**
     * Each method checks callback for null first, so objects built in the constructor can hold
     * this forwarder before setCallback runs; the queries answer false while no callback is set.
     */
    private final PreviewPaneView forwardingCallback = new PreviewPaneView() {
        @Override
        public boolean canDrop(Item p0) {
            if (callback != null)
                return callback.canDrop(p0);
            return false;
        }

        @Override
        public void onStateChanged(Item p0) {
            if (callback != null)
                callback.onStateChanged(p0);
        }

        @Override
        public boolean isInHideZone(float p0, float p1) {
            if (callback != null)
                return callback.isInHideZone(p0, p1);
            return false;
        }

        @Override
        public void refresh() {
            if (callback != null)
                callback.refresh();
        }

        @Override
        public void toggle() {
            if (callback != null)
                callback.toggle();
        }

        @Override
        public boolean canAccept(Item p0) {
            if (callback != null)
                return callback.canAccept(p0);
            return false;
        }

        @Override
        public void onStateChange(PaneState p0) {
            if (callback != null)
                callback.onStateChange(p0);
        }

        @Override
        public void onClose() {
            if (callback != null)
                callback.onClose();
        }

        @Override
        public void setOpenFraction(float p0) {
            if (callback != null)
                callback.setOpenFraction(p0);
        }

        @Override
        public void onSwipe(Rotation p0, Corner p1) {
            if (callback != null)
                callback.onSwipe(p0, p1);
        }

        @Override
        public void open() {
            if (callback != null)
                callback.open();
        }

        @Override
        public void onBoundsChange(OrientedRect bounds) {
            if (callback != null)
                callback.onBoundsChange(bounds);
        }

        @Override
        public void reset() {
            if (callback != null)
                callback.reset();
        }

        @Override
        public void pause() {
            if (callback != null)
                callback.pause();
        }
    };

    /**
     * Runs for an up event that no gesture consumed: it clears the pressed state of the selected
     * handler and of every handler, and still reports the event as unhandled.
     */
    private boolean dispatchFallback() {
        GestureListener gestureListener;
        if (!enabled) return false;
        if ((gestureListener = selectedHandler) != null) {
            gestureListener.clearPressed();
        }
        for (GestureListener gl : handlers) {
            gl.clearPressed();
        }
        return false;
    }

    private void applyMode(CallMode c) {
        mode = c;
        // Standard and CallOutputInLive show the selected box and CallInputInLive shows the hidden
        // box; any other mode leaves the live box's frame as it was.
        switch (c) {
            case Standard, CallOutputInLive -> {
                liveBox.setFrame(getCurrent());
            }
            case CallInputInLive -> {
                liveBox.setFrame(getFallback());
            }
        }
    }

    private void dispatchEvent(SubPane p) {
        // Each newly selected box becomes the renderer's frame source.
        renderer.queueFrameSource(p);
    }

    private void onTransformChanged(Size2 s) {
        applyTransform(s.getAspectRatio());
    }

    /**
     * Called from the box manager and the object touch handler to move gesture focus and switch
     * the deletion overlay.
     */
    private final PaneEnvironment liveBoxCallback = new PaneEnvironment() {
        @Override
        public void onDismiss() {
            // Dismissing drops gesture focus and hides the overlay before the external pane is
            // opened.
            selectedHandler = null;
            liveBox.setDeletionMode(DeletionAreaBox.DeletionMode.None);
            if (callback != null) {
                callback.open();
            }
        }

        @Override
        public void setVisibleState(boolean b) {
            // true shows the extended deletion image and false the short one.
            liveBox.setDeletionMode(
                    b ? DeletionAreaBox.DeletionMode.Extended : DeletionAreaBox.DeletionMode.Short);
        }

        @Override
        public void setGestureListener(GestureListener o) {
            // Taking gesture focus always starts with the short overlay.
            selectedHandler = o;
            liveBox.setDeletionMode(DeletionAreaBox.DeletionMode.Short);
            if (callback != null) {
                callback.reset();
            }
        }

    };
    @SuppressLint("CheckResult")
    public PreviewController() {
        // Injection comes first because appModel, renderer and context are read further down.
        Injector.inject(this);
        boxManager = new PreviewBoxManager(this.forwardingCallback,liveBoxCallback);
        liveBox = new DeletionAreaBox(forwardingCallback);
        panZoom = new PreviewPane(this.forwardingCallback, boxManager.getStaticBoxes());
        objectTouch = new ObjectTouchHandler(liveBoxCallback);
        objectTouch.addObject(panZoom);
        objectTouch.addObject(boxManager.getSceneBox());
        // The order of this list is the dispatch order for every gesture.
        this.handlers.add(objectTouch);
        this.handlers.add(boxManager);
        this.handlers.add(liveBox);
        Size2 s = appModel.getOutputResolution();
        // Both panes get the current output aspect ratio before any viewport change, so their
        // aspect-dependent switches already have a value.
        panZoom.onViewportUpdate(s.getAspectRatio());
        liveBox.onViewportUpdate(s.getAspectRatio());
        setSelected(boxManager.getFirstStaticBox());
        boxManager.observeSelectedBox().subscribe(
                this::dispatchEvent);
        renderer.setCameraSource(boxManager.getSceneBox());
        Display.current().setRenderer(renderer);

        this.gestureDetector = new GestureDetector(context, this);
        gestureDetector.setIsLongpressEnabled(true);

        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector p0) {
                // If no handler takes the scale, its factor goes to the external callback as the
                // open fraction.
                if (!enabled) return false;
                for (GestureListener gg : handlers)
                    if (gg.onScale(p0)) return true;
                forwardingCallback.setOpenFraction(p0.getScaleFactor());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector p0) {
                if (!enabled) return false;
                // The flag is set before the handlers are asked, and the method returns true
                // whether or not one consumes the start, so the detector keeps reporting the
                // pinch.
                gestureActive = true;
                for (GestureListener gg : handlers) {
                    if (gg.onScaleBegin(p0)) {
                        return true;
                    }
                }
                gestureActive = true;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector p0) {
                // Every handler is reset, and the stored end time starts the quiet period that
                // onTouchEvent checks.
                for (GestureListener gg : handlers) {
                    gg.onReset();
                }
                lastScaleTime = System.currentTimeMillis();
                gestureActive = false;
            }
        });
        // the current resolution was already applied above, so the first emission is skipped
        appModel.getOutputResolutionChanges()
                .skip(1L).subscribe(this::onTransformChanged);
        appModel.getVideoModeChanges().subscribe(this::applyMode);
    }



    public final boolean onTouchEvent(MotionEvent e) {
        if (!enabled) return false;
        // The scale detector sees every event, including those swallowed below.
        scaleDetector.onTouchEvent(e);
        boolean handled = false;
        // other gestures are swallowed while pinching and for 300 ms after a pinch ends
        if (!gestureActive && (System.currentTimeMillis() - lastScaleTime >= 300)) {
            // If a pinch ends at time t, a tap at t+200 ms returns true without being processed,
            // while one at t+300 ms reaches the gesture detector.
            handled = gestureDetector.onTouchEvent(e);
            boolean up = e.getAction() == MotionEvent.ACTION_UP;
            if (!handled && up)
                return dispatchFallback();
            else
                return handled;
        } else return true;
    }


    public void onViewportChanged(int w, int h, Orientation o) {
        LoggerFacade.infoFormat(TAG,"Viewport changed: new size: %dx%d, new orientation: %s",w,h,o);
        try {
            // Pending GL tasks run before the layout changes. enabled is set in finally, so input
            // and drawing start even if a layout step throws.
            GlComponent.drainPendingTasks();
            transform.withSize(w, h);
            liveBox.onViewportChanged(w, h, o);
            objectTouch.relayout(w, h, o);
            boxManager.layout(w, h, o);
            renderer.setOrientation(o);
        } finally {
            enabled = true;
        }
        if (callback!=null)
            callback.pause();
    }

    /**
     * Marks both panes dirty, starts the box manager and sets up the renderer's frame buffer.
     */
    public void pause() {
        liveBox.markDirty();
        panZoom.markDirty();
        boxManager.start();
        renderer.initFrameBuffer();
    }

    public void resume() {
        // Runs pending GL tasks, releases cached textures, clears the panes' dirty flags, stops
        // the box manager and destroys the renderer.
        GlComponent.drainPendingTasks();
        stateListener.releaseAll();
        liveBox.clearDirty();
        panZoom.clearDirty();
        boxManager.stop();
        renderer.onDestroy();
    }

    public void setZoomFactor(float f){
        panZoom.restoreProgress(f);
    }

    public void resetZoom() {
        panZoom.clearHold();
    }

    /**
     * Set after construction and may be null; it is read only behind null checks.
     */
    private PreviewPaneView callback;

    public void setCallback(PreviewPaneView callback) {
        this.callback = callback;
    }

    public void refreshLayers() {
        this.boxManager.getSceneBox().pin();
    }

    public void cancelPan() {
        panZoom.beginDrag();
    }

    public void toggleLock() {
        // A pane that is not fully open, including a half-open one, is opened; only a fully open
        // pane is closed.
        if (panZoom.isFullyOpen())
            panZoom.animateClosed();
        else
            panZoom.animateOpen();
    }

    @Override
    public final Item getCurrent() {
        return boxManager.getSelectedBox();
    }

    @Override
    public PreviewBox getFallback() {
        return boxManager.getHiddenBox();
    }

    @Override
    public Item getDefault() {
        return boxManager.getFirstStaticBox();
    }

    @Override
    public PreviewBox getSelected() {
        return boxManager.getSceneBox();
    }

    @Override
    public void setSelected(Item i) {
        // The live box follows the selection only when the manager accepts it and the mode shows
        // the selected box.
        if (boxManager.select(i)) {
            switch (mode) {
                case Standard, CallOutputInLive -> {
                    liveBox.setFrame(i);
                }
            }
        }

    }


    @Override
    public boolean onDown(MotionEvent e) {
        if (e == null) return false;
        if (!enabled) return false;
        if (selectedHandler != null)
            if (selectedHandler.onDown(e)) return true;
        for (GestureListener gg : handlers)
            if (gg.onDown(e)) return true;

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null)
            return false;
        if (!enabled)
            return false;
        // A fling goes to the pan-zoom pane first; after that its velocities are passed through
        // onScroll of the selected handler and then each handler.
        if (panZoom.
                onFling(e1.getX(), e1.getY(), velocityX, velocityY))
            return true;

        if (selectedHandler != null)
            if (selectedHandler.onScroll(e1, e2, velocityX, velocityY)) return true;

        for (GestureListener gg : handlers)
            if (gg.onScroll(e1, e2, velocityX, velocityY)) return true;
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (e == null)
            return;
        if (!enabled)
            return;

        // A long press is delivered as onSingleTap. Once a handler takes it, the event is changed
        // to ACTION_CANCEL and fed back, so the detector ends the current gesture.
        for (GestureListener gg : handlers)
            if (gg.onSingleTap(e)) {
                e.setAction(MotionEvent.ACTION_CANCEL);
                gestureDetector.onTouchEvent(e);
                break;
            }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e2 == null) return false;
        if (!enabled) return false;

        // Each scroll step is passed as onLongPress with the current event, and the scroll counts
        // as consumed even if no handler takes it.
        if (selectedHandler != null)
            if (selectedHandler.onLongPress(e2)) return true;

        for (GestureListener gg : handlers)
            if (gg.onLongPress(e2)) return true;

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (e == null) return false;
        if (!enabled) return false;

        // A tap-up goes to onUp of the selected handler and then each handler, and it counts as
        // consumed in every case.
        if (selectedHandler != null)
            if (selectedHandler.onUp(e))
                return true;

        for (GestureListener gg : handlers)
            if (gg.onUp(e)) return true;

        return true;
    }

    public void resetState() {
        panZoom.unlock();
    }

    public Observable<Optional<ActiveSource>> getStateFlow() {
        return boxManager.observeSelection();
    }

    public Item getItem(int i) {
        return boxManager.getBoxById(i);
    }

    public Item[] getItems() {
        return this.boxManager.getStaticBoxes();
    }

    public void resetActive() {
        this.boxManager.getSceneBox().unpin();
    }

    public boolean isActiveReady() {
        return this.boxManager.getSceneBox().isHittable();
    }

    public final void onDraw(EffectPipeline c) {
        if (!enabled) return;

        // The boxes are prepared under the GL lock after pending tasks run, but they are drawn
        // outside the lock.
        GlComponent.drainPendingTasks();
        GlComponent.glLock.lock();
        try {
            liveBox.prepare();
            objectTouch.prepare();
            this.boxManager.prepare();
        } finally {
            GlComponent.glLock.unlock();
        }

        // Layers are drawn in order: the selected box, a viewport reset to the stored size, the
        // live box, the scene box, the pan-zoom pane, the manager's boxes and the renderer's pass;
        // the callback is toggled after each frame.
        boxManager.drawSelected(c);
        GLES20.glViewport(0, 0, transform.getWidth(), transform.getHeight());
        liveBox.draw(c);
        this.boxManager.getSceneBox().draw(c);
        panZoom.draw(c);
        boxManager.draw(c);
        renderer.render(c);
        if (callback != null)
            callback.toggle();
    }

    public void applyTransform(Size2.AspectRatio r) {
        // The same aspect ratio goes to both the pan-zoom pane and the live box.
        panZoom.onViewportUpdate(r);
        liveBox.onViewportUpdate(r);
    }

}
