/*
 * Slides a strip of preview boxes in and out from a screen edge, where progress 1 means fully open
 * and 0 leaves only the slider strip in view. Animations started by snapToNearest, animateOpen,
 * animateClosed and onFling drive setProgress. setProgress turns progress into a clamped
 * translate, and onPositionChanged then lays the sub panes out again. updateState reports Opened,
 * Closing, Closed or Opening to the listener whenever the state changes. A drag begins with
 * beginDrag, which records whether the pane was open and sets dragLocked; that flag widens travel
 * by the slider width until releaseDrag or unlock clears it. Sizes come from onViewportChanged,
 * and until then progress reads as 1.
 */
package app.preview;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.opengl.GLES20;

import com.bravaren.manycam.R;

import app.contacts.SessionManager;
import app.di2.Injector;
import app.gl.EffectPipeline;
import app.layout.AspectCalculator;
import app.media.Color;
import app.media.OrientedRect;
import app.media.Size2;
import app.screen.Orientation;
import transform.RectTransform;

import javax.inject.Inject;

public final class PreviewPane extends Overlay implements Interactable {

    private static final Color SHADOW_COLOR = new Color(0.6f, 0f, 0f, 0f);
    private static final Color BLUR_COLOR = new Color(0x1AFFFFFF);

    private final PreviewPaneListener listener;
    private final RectTransform backgroundPainter;
    /**
     * Distance the pane slides between closed and open. It stays 0 until onViewportChanged sets
     * it, and while it is 0 getProgress reports 1.
     */
    private float paneSize;
    private RectTransform overlayPainter;
    private final float sliderWidth;
    private final float boxSpacing;
    private ValueAnimator animator;
    /**
     * Set from beginDrag until releaseDrag or unlock. While set, travel grows by sliderWidth, so a
     * closed pane can also push its slider strip off screen.
     */
    private boolean dragLocked = false;
    /**
     * Whether progress exceeded 0.95 at the last beginDrag. releaseDrag and restoreProgress use it
     * to decide where the pane settles.
     */
    private boolean wasOpened;
    private PaneState state = PaneState.Opened;
    private final SubPane[] panes;
    @Inject Resources resources;
    private SessionManager host;

    @SuppressLint("CheckResult")
    public PreviewPane(PreviewPaneListener paneListener, SubPane[] panes) {
        super();
        // Fills resources and host, which the following lines and the subscription below read, so
        // this call must come first.
        Injector.inject(this);
        listener = paneListener;
        sliderWidth = resources.getDimension(R.dimen.layer_video_preview_pane_slider_width);
        boxSpacing = resources.getDimension(R.dimen.layer_video_preview_boxes_spacing);

        backgroundPainter = RectTransform.fullScreen();
        backgroundPainter.setColor(SHADOW_COLOR);
        overlayPainter = RectTransform.fullScreen();
        this.panes = panes;
        host.sessionState().subscribe(this::propagateEnabled);
    }

    /**
     * Tests whether a point lies in the 40 percent of the viewport next to the edge the pane hides
     * toward: right in landscape, top in reverse portrait, left in reverse landscape, bottom
     * otherwise. For a 1000 wide landscape viewport, x = 700 is inside and x = 500 is not.
     */
    private boolean isInHideZone(float x, float y) {
        boolean hide = true;
        switch (getOrientation()) {
            case LANDSCAPE:
                hide = x > .6f * getViewport().getWidth();
                break;
            case PORTRAIT_REVERSE:
                hide = y < .4f * getViewport().getHeight();
                break;
            case LANDSCAPE_REVERSE:
                hide = x < .4f * getViewport().getWidth();
                break;
            default:
                hide = y > .6f * getViewport().getHeight();
                break;
        }
        return hide;
    }

    /**
     * Accepts a point only when its coordinate along the slide axis is within sliderWidth on
     * either side of the position's primary edge. contains2 relies on this, so only that band
     * counts as a hit.
     */
    private boolean isInSliderZone(float x, float y) {
        float value = orientation.isLandscape() ? x : y;
        OrientedRect position = getPosition();
        return value >= position.getPrimaryEdge() - getSliderWidth() && value <= position.getPrimaryEdge() + getSliderWidth();
    }

    private void onAnimationUpdate(ValueAnimator animation) {
        setProgress((float) animation.getAnimatedValue());
    }

    private void animateTo(float startValue, float value) {
        // Duration scales with distance at 300 ms for a full 0 to 1 run, so going from 0.5 to 1
        // takes 150 ms.
        long delta = Math.round(Math.abs(startValue - value) * 300f);
        animator = ValueAnimator.ofFloat(startValue, value);
        animator.end();
        animator.setDuration(delta)
                .addUpdateListener(this::onAnimationUpdate);
        animator.start();
    }

    private void propagateEnabled(boolean enabled) {
        // Only panes from index 2 upward follow the session state; panes 0 and 1 keep their own
        // enabled flag.
        for (int i = panes.length - 1; i > 1; i--) {
            panes[i].setEnabled(enabled);
        }
    }

    /**
     * Exact 0 and 1 map to Closed and Opened. In between, an Opened pane becomes Closing and a
     * Closed one becomes Opening, while Opening or Closing stays as it is. For example, from
     * Opened, 0.7 gives Closing, 0.4 keeps Closing and 0 gives Closed. The listener hears only
     * actual changes.
     */
    private void updateState(float progress) {
        PaneState newState = state;
        if (progress == 0f) {
            newState = PaneState.Closed;
        } else if (progress == 1f) {
            newState = PaneState.Opened;
        } else if (state == PaneState.Opened) {
            newState = PaneState.Closing;
        } else if (state == PaneState.Closed) {
            newState = PaneState.Opening;
        }

        if (newState != state) {
            state = newState;
            listener.onStateChange(newState);
        }
    }

    /**
     * Landscape example with viewport width 1000, paneSize 300 and a sliderWidth argument of 340:
     * progress 1 gives left 660, and progress 0 gives left 960, leaving 40 pixels of strip
     * visible.
     */
    private OrientedRect computeSliderBounds(float sliderWidth, float progress) {
        switch (orientation) {
            case LANDSCAPE:
                return new OrientedRect(Orientation.LANDSCAPE,
                        getViewport().getWidth() - sliderWidth + paneSize * (1f - progress), 0f,
                        getViewport().getWidth() + paneSize * (1f - progress), getViewport().getHeight());
            // Every orientation other than LANDSCAPE, the reverse ones included, gets the
            // bottom-edge layout.
            default:
                return new OrientedRect(Orientation.PORTRAIT,
                        0f, getViewport().getHeight() - sliderWidth + paneSize * (1f - progress),
                        getViewport().getWidth(), getViewport().getHeight() + paneSize * (1f - progress));
        }
    }

    /**
     * Largest allowed left or top, which is the closed position. While dragLocked, the slider
     * strip may leave the screen, so landscape allows the full width. Reverse orientations cap at
     * 0.
     */
    private float getSliderTravel() {
        float sliderWidth = dragLocked ? 0f : this.sliderWidth;
        switch (getOrientation()) {
            case LANDSCAPE:
                return getViewport().getWidth() - sliderWidth;
            case PORTRAIT_REVERSE:
                return 0;
            case LANDSCAPE_REVERSE:
                return 0;
            default:
                return getViewport().getHeight() - sliderWidth;
        }
    }

    /**
     * Smallest allowed left or top, which is the open position. In reverse orientations it is
     * negative by paneSize, plus sliderWidth while dragLocked.
     */
    private float getSliderMin() {
        switch (getOrientation()) {
            case LANDSCAPE:
                return getViewport().getWidth() - paneSize - sliderWidth;
            case PORTRAIT_REVERSE:
                return -(dragLocked ? paneSize + sliderWidth : paneSize);
            case LANDSCAPE_REVERSE:
                return -(dragLocked ? paneSize + sliderWidth : paneSize);
            default:
                return getViewport().getHeight() - paneSize - sliderWidth;
        }
    }

    @Override
    public void onViewportChanged(int width, int height, Orientation orientation) {
        // Progress is read before the viewport changes because it depends on the old position. It
        // is then reapplied to the new bounds.
        float progress = getProgress();
        super.onViewportChanged(width, height, orientation);
        for (SubPane pane : panes) {
            pane.onViewportChanged(width, height, orientation);
        }
        // paneSize is taken only while no position exists yet, from the larger side of the box; a
        // 300 by 200 box gives 300.
        if (getPosition().isEmpty()) {
            Size2 size = AspectCalculator.computeBoxSize(getOrientation(), getViewport(), boxSpacing);
            paneSize = Math.max(size.getHeight(), size.getWidth());
        }
        setPosition(computeSliderBounds(paneSize + sliderWidth, progress));
    }

    public boolean isFullyOpen() {
        return getProgress() == 1f;
    }

    public boolean isScrollable() {
        return false;
    }

    public void animateOpen() {
        float startProgress = getProgress();
        if (animator != null) {
            animator.cancel();
        }
        animateTo(startProgress, 1.0f);
    }

    /**
     * The cached value is applied only if the pane was open at the last beginDrag; otherwise the
     * pane closes.
     */
    public void restoreProgress(float cachedProgress) {
        if (wasOpened) {
            setProgress(cachedProgress);
        } else {
            setProgress(0f);
        }
    }

    public void releaseDrag() {
        if (dragLocked) {
            dragLocked = false;
            if (wasOpened) {
                setProgress(1f);
            } else {
                setProgress(0f);
            }
        }
    }

    /**
     * Drops the lock without moving the pane, and only if it was not open at beginDrag.
     */
    public void clearHold() {
        if (!wasOpened) {
            unlock();
        }
    }

    public void onZoom(float scale) {

    }

    public void snapToNearest() {
        float progress = getProgress();
        if (animator != null) {
            animator.cancel();
        }
        // Exactly 0.5 counts as nearer to closed.
        animateTo(progress, progress > .5f ? 1.0f : 0.0f);
    }

    public void setProgress(float progress) {
        // Landscape example with width 1000, paneSize 300 and slider 40. Unlocked, the target left
        // is 960 - 300p, giving 660 at p = 1 and 960 at p = 0. Locked, the target left is 1000 -
        // 340p, so p = 0 also hides the strip.
        float travel = dragLocked ? this.paneSize + this.sliderWidth : this.paneSize;
        float dx = 0;
        float dy = 0;
        switch (getOrientation()) {
            case LANDSCAPE:
                dx = getSliderTravel() - travel * progress - getPosition().left;
                break;
            case PORTRAIT_REVERSE: {
                float inset = dragLocked ? 0 : this.sliderWidth;
                // Reverse orientations put the far edge, rounded, at travel times progress beyond
                // the inset. Unlocked with paneSize 300 and slider 40, p = 1 aims the bottom at
                // 340 and p = 0 aims it at 40.
                dy = travel * progress - Math.round(getPosition().bottom - inset);
                break;
            }
            case LANDSCAPE_REVERSE: {
                float inset = dragLocked ? 0 : this.sliderWidth;
                dx = travel * progress - Math.round(getPosition().right - inset);
                break;
            }
            default:
                dy = getSliderTravel() - travel * progress - getPosition().top;
                break;
        }
        translate(dx, dy);
        // State follows the requested progress, not the clamped position that translate ends at.
        updateState(progress);
    }

    /**
     * A drag of the pane's edge starts and ends through the touch handler; let go, the pane
     * settles open or closed, whichever is nearer.
     */
    @Override
    public void onDragStart() {
        beginDrag();
    }

    @Override
    public void onDragEnd() {
        snapToNearest();
    }

    public void beginDrag() {
        // Uses 0.95 rather than 1, so a pane a few pixels short of fully open still counts as
        // open.
        wasOpened = getProgress() > .95f;
        dragLocked = true;
        if (animator != null) {
            // Cancelling and clearing the animator keeps a running open or close from moving the
            // pane during the drag.
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void translate(float dx, float dy) {
        switch (getOrientation()) {
            case LANDSCAPE:
            case LANDSCAPE_REVERSE:
                // Clamps the new left edge between getSliderMin and getSliderTravel and moves only
                // horizontally. If the min exceeds the travel, the min wins because max is applied
                // last.
                float js = Math.max(Math.min(getPosition().left + dx, getSliderTravel()), getSliderMin()) - getPosition().left;
                super.translate(js, 0);
                break;
            default:
                // The same clamp applied to the top edge, moving only vertically.
                dy = Math.max(Math.min(getPosition().top + dy, getSliderTravel()), getSliderMin()) - getPosition().top;
                super.translate(0, dy);
        }
    }

    public float getSliderWidth() {
        return sliderWidth;
    }

    public float getProgress() {
        // Guards the divisions by paneSize below.
        if (paneSize == 0f) {
            return 1f;
        }
        float sliderWidth;
        switch (getOrientation()) {
            case LANDSCAPE:
                // Example with min 660 and paneSize 300: left 810 gives 1 - 150/300 = 0.5.
                return 1 - (getPosition().left - getSliderMin()) / paneSize;
            case PORTRAIT_REVERSE:
                sliderWidth = paneSize + (dragLocked ? this.sliderWidth : 0);
                float exceedance = dragLocked ? 0 : this.sliderWidth;
                // Inverts the reverse branch of setProgress, using the same rounding and inset.
                return Math.round(getPosition().bottom - exceedance) / sliderWidth;
            case LANDSCAPE_REVERSE:
                sliderWidth = paneSize + (dragLocked ? this.sliderWidth : 0);
                exceedance = dragLocked ? 0 : this.sliderWidth;
                return Math.round(getPosition().right - exceedance) / sliderWidth;
            default:
                return 1 - (getPosition().top - getSliderMin()) / paneSize;
        }
    }

    @Override
    protected void setupDraw(EffectPipeline pass) {
        super.setupDraw(pass);
        // Draw order is full-screen shadow, then boxes, then overlay, so each layer lies over the
        // previous ones.
        pass.drawSimple(backgroundPainter);
        for (SubPane box : panes) {
            box.draw(pass);
        }
        // Source-alpha blending is set just before the overlay, which is drawn last.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (overlayPainter != null) {
            pass.drawSimple(overlayPainter);
        }
        checkGlError("PreviewPane GL failure");
    }

    @Override
    protected void onPositionChanged(OrientedRect rect) {
        super.onPositionChanged(rect);
        // Each move reports the new rect and lays every sub pane out inside it, so the boxes
        // travel with the pane.
        listener.onBoundsChange(rect);
        for (SubPane box : panes) {
            box.layoutInRect(rect);
        }
    }

    @Override
    public void clearDirty() {
        super.clearDirty();
        for (SubPane box : panes) {
            box.clearDirty();
        }
        // Each clearDirty also ends any held drag, snapping to the end recorded by beginDrag.
        releaseDrag();
    }

    @Override
    public void updateMatrix() {
        super.updateMatrix();
        // The overlay is rebuilt from the current position and viewport, so its color must be set
        // again.
        overlayPainter = AspectCalculator.createOverlay(orientation, getPosition(), getViewport());
        overlayPainter.setColor(BLUR_COLOR);
    }

    @Override
    public void markDirty() {
        super.markDirty();
        for (SubPane box : panes) {
            box.markDirty();
        }
    }

    @Override
    public void prepare() {
        super.prepare();
        for (SubPane box : panes) {
            box.prepare();
        }
    }

    public void animateClosed() {
        float startProgress = getProgress();
        if (animator != null) {
            animator.cancel();
        }
        animateTo(startProgress, 0f);
    }

    public void unlock() {
        dragLocked = false;
    }

    public boolean onFling(float mx, float my, float dx, float dy) {
        // Rejects a fling whose dominant axis differs from the slide axis: horizontal is needed in
        // landscape, vertical otherwise.
        if (getOrientation().isLandscape() ^ Math.abs(dx) > Math.abs(dy)) {
            return false;
        }
        if (!isInHideZone(mx, my)) {
            return false;
        }
        dx = getOrientation().isLandscape() ? dx : dy;
        // Speed along the axis must exceed 256. A positive value closes the pane, with the sign
        // flipped in reverse orientations; in portrait, dy 400 closes and dy -400 opens.
        if (Math.abs(dx) > 256) {
            if (getOrientation().isReverse() ? -dx > 0f : dx > 0f) {
                animateClosed();
            } else {
                animateOpen();
            }
            return true;
        }
        return false;
    }

    public void onShow() {

    }

    @Override
    public boolean contains2(float x, float y) {
        return isInSliderZone(x, y);
    }

    @Inject
    void setHost(SessionManager host) {
        this.host = host;
    }
}
