/*
 * Hosts one content child that fills the layout and drawer children parked just outside its edges,
 * and slides one BaseSlideFragment's container at a time across it. openPanel records the panel,
 * its view and its direction, then animates the view's PanelLayoutParams.weight toward 1.
 * closeDrawer animates the weight back to 0, and each frame turns the weight into a translation
 * and reports it to the PanelCallback. While a panel is recorded, dispatchDraw dims everything
 * outside it in proportion to the weight. setListener and onOrientationChanged must run before
 * panels open or drawers are laid out, since animations call the listener and layout switches on
 * the orientation.
 */
package com.bravaren.manycam.ui.controls;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Keep;

import app.topbar.BaseSlideFragment;
import app.topbar.ChildAwareFragment;

import app.logging.LoggerFacade;

import app.screen.Orientation;

import app.media.Color;
import app.media.Rotation;

@Keep
public final class DrawerLayout extends ViewGroup
{

    private BaseSlideFragment mOpenedPanel = null;
    private View mOpenedFragmentView;
    private final Paint mContentPaint = new Paint();
    private Rotation mOpeningDirection;
    /**
     * Base dimming color. dispatchDraw scales a copy's alpha by the panel weight, so the dimming
     * fades along with the weight.
     */
    private final Color mContentColor = new Color(0.6f, 0.0f, 0.0f, 0.0f);
    private PanelCallback mDrawerLayoutListener;
    /**
     * At most one slide animation runs. Starting another cancels this one, and the field is
     * cleared when an animation ends without being cancelled.
     */
    private ValueAnimator mAnimator = null;
    private Orientation mOrientation;
    /**
     * The view's own size, cached in onLayout. It is the travel distance for panel translations,
     * and it is swapped on rotation if no layout has updated it yet.
     */
    private int mLayoutWidth, mLayoutHeight;
    /**
     * Set by onOrientationChanged and cleared by the next onLayout, together with
     * mLayoutChangeCalled, so a layout right after a rotation does not count as an independent
     * size change.
     */
    private boolean mOrientationChangeCalled = false;
    /**
     * True when a changed layout arrived with no rotation pending. onOrientationChanged then
     * trusts the cached size and does not swap width and height.
     */
    private boolean mLayoutChangeCalled = false;

    public DrawerLayout(Context context) {
        super(context);
        init();
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Animates the weight from its current value to 0 over lp.duration, going through
     * setOpenedFragmentPosition on each frame. Only an uncancelled run finishes the close: it pins
     * the weight at 0, reports onSlide and onPanelOpened, and clears mOpenedPanel so openPanel
     * accepts a new panel.
     */
    private void animationClose() {
        final PanelLayoutParams lp = (PanelLayoutParams)mOpenedFragmentView.getLayoutParams();

        // Cancelling first means two animators never write lp.weight at once. Starting from the
        // current weight lets a reversal continue smoothly: an open stopped at 0.4 closes from 0.4
        // to 0, still over the full duration.
        if (mAnimator != null) {
            mAnimator.cancel();
        }

        mAnimator = ValueAnimator.ofFloat(lp.weight, 0.0f);
        mAnimator.setDuration(lp.duration);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOpenedFragmentPosition((float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new Animator.AnimatorListener() {

            // ValueAnimator.cancel also delivers onAnimationEnd, so this flag stops a cancelled
            // run from finalizing state that the replacing animation now owns.
            private boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    lp.weight = 0.0f;
                    mDrawerLayoutListener.onSlide(mOpenedFragmentView, lp.weight);
                    mDrawerLayoutListener.onPanelOpened(mOpenedFragmentView);
                    mOpenedPanel = null;
                    mAnimator = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mAnimator.start();
    }

    /**
     * Animates the weight from its current value to 1. Position, listener and redraw are updated
     * inline rather than through setOpenedFragmentPosition, so onShow is not fired. An uncancelled
     * end pins the weight at 1, reports onSlide and onPanelClosed, and clears mAnimator but keeps
     * mOpenedPanel.
     */
    private void animationOpen() {
        final PanelLayoutParams lp = (PanelLayoutParams)mOpenedFragmentView.getLayoutParams();

        if (mAnimator != null) {
            mAnimator.cancel();
        }

        mAnimator = ValueAnimator.ofFloat(lp.weight, 1.0f);
        mAnimator.setDuration(lp.duration);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.weight = (float)animation.getAnimatedValue();
                updatePositionOpenedDrawer();
                mDrawerLayoutListener.onSlide(mOpenedFragmentView, lp.weight);
                invalidate();

                // onHide fires only on a frame whose animated value equals 1.0 exactly.
                if (lp.weight == 1.0f && mOpenedPanel != null)
                    mOpenedPanel.onHide();
            }
        });
        mAnimator.addListener(new Animator.AnimatorListener() {

            private boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    lp.weight = 1.0f;
                    mDrawerLayoutListener.onSlide(mOpenedFragmentView, lp.weight);
                    mDrawerLayoutListener.onPanelClosed(mOpenedFragmentView);
                    mAnimator = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mAnimator.start();
    }

    private int getCustomPanelHeight() {
        return mLayoutHeight;
    }

    private int getCustomPanelWidth() {
        return mLayoutWidth;
    }

    /**
     * Children are sorted by the type in their PanelLayoutParams. A child of neither type is
     * skipped by both onMeasure and onLayout.
     */
    private boolean isContentView(View v) {
        final PanelLayoutParams lp = (PanelLayoutParams)v.getLayoutParams();
        return lp.type == PanelType.Content;
    }

    private boolean isDrawerView(View v) {
        final PanelLayoutParams lp = (PanelLayoutParams)v.getLayoutParams();
        return lp.type == PanelType.Drawer;
    }

    /**
     * After a rotation, zeroes one translation axis, chosen by the panel orientation and by
     * whether the screen is portrait, so an offset from the old orientation does not linger. For
     * Start and Bottom panels in portrait the cleared axis is X, while updatePositionOpenedDrawer
     * drives Y.
     */
    private void resetTranslation() {
        final PanelLayoutParams lp = (PanelLayoutParams)mOpenedFragmentView.getLayoutParams();
        switch (lp.orientation) {
            case Start:
            case Bottom:
                if (mOrientation.isPortrait()) {
                    mOpenedFragmentView.setTranslationX(0);
                }
                else {
                    mOpenedFragmentView.setTranslationY(0);
                }
                break;

            case Star:
            case Port:
                if (mOrientation.isPortrait()) {
                    mOpenedFragmentView.setTranslationY(0);
                }
                else {
                    mOpenedFragmentView.setTranslationX(0);
                }
                break;
        }
    }

    /**
     * Shared step for the close animation and closeDrawerWithoutAnimation. At weight 0 it calls
     * onShow on the panel first; it then stores the weight, repositions the view, reports onSlide
     * and redraws the dimming.
     */
    private void setOpenedFragmentPosition(float weight) {
        final PanelLayoutParams lp = (PanelLayoutParams)mOpenedFragmentView.getLayoutParams();

        if (weight == 0.0f && mOpenedPanel != null) {
            mOpenedPanel.onShow();
        }

        lp.weight = weight;
        updatePositionOpenedDrawer();
        mDrawerLayoutListener.onSlide(mOpenedFragmentView, lp.weight);
        invalidate();
    }

    /**
     * Custom-mode panels move only along Y, by the cached height times a factor of the weight. X
     * is pinned to 0 in portrait and to the cached width in landscape. With height 1000, as weight
     * goes from 0 to 1: DOWN portrait goes 0 to 1000, DOWN landscape -1000 to 0, UP portrait 2000
     * to 1000, UP landscape 1000 to 0. Other directions or orientations leave the translation as
     * it is.
     */
    private void setupCustomPanelPosition(float weight) {
        switch (mOpeningDirection) {
            case DOWN:
                switch (mOrientation) {
                    case PORTRAIT:
                        mOpenedFragmentView.setTranslationY(getCustomPanelHeight() * weight);
                        mOpenedFragmentView.setTranslationX(0);
                        break;

                    case LANDSCAPE:
                        mOpenedFragmentView.setTranslationY(getCustomPanelHeight() * (weight - 1.0f));
                        mOpenedFragmentView.setTranslationX(getCustomPanelWidth());
                        break;
                }
                break;

            case UP:
                switch (mOrientation) {
                    case PORTRAIT:
                        mOpenedFragmentView.setTranslationY(getCustomPanelHeight() * (2.f - weight));
                        mOpenedFragmentView.setTranslationX(0);
                        break;

                    case LANDSCAPE:
                        mOpenedFragmentView.setTranslationY(getCustomPanelHeight() * (1.0f - weight));
                        mOpenedFragmentView.setTranslationX(getCustomPanelWidth());
                        break;
                }
                break;
        }
    }

    /**
     * Only PanelLayoutParams pass, which keeps the casts throughout this class valid. Anything
     * else is converted by generateLayoutParams(ViewGroup.LayoutParams) when a child is added.
     */
    @Override
    protected boolean checkLayoutParams( ViewGroup.LayoutParams p )
    {
        return p instanceof PanelLayoutParams && super.checkLayoutParams(p);
    }

    /**
     * mOpenedPanel stays set until the close animation ends uncancelled, so openPanel is refused
     * while a close is running.
     */
    public void closeDrawer() {
        if (mOpenedPanel == null) {
            return;
        }
        animationClose();
    }

    /**
     * Cancels any running slide, whose end handler then does nothing, and jumps straight to weight
     * 0. That fires onShow and onSlide but not onPanelOpened.
     */
    public void closeDrawerWithoutAnimation() {
        if (mOpenedPanel == null) {
            return;
        }

        if ( mAnimator != null ) {
            mAnimator.cancel();
        }
        setOpenedFragmentPosition(0.0f);
        mOpenedPanel = null;
        mAnimator = null;
    }

    @Override
    protected void dispatchDraw( Canvas canvas )
    {
        // Children draw first, and the dimming is then painted on top of everything except the
        // open panel's rectangle.
        super.dispatchDraw(canvas);

        if (mOpenedPanel != null) {
            final PanelLayoutParams lp = (PanelLayoutParams)mOpenedFragmentView.getLayoutParams();
            // Panels whose params are disabled get no dimming.
            if (!lp.enabled) {
                return;
            }
            try {
                // Working on a clone means the base alpha is never overwritten; for example,
                // weight 0.5 gives half the base alpha. If cloning fails, the paint keeps its
                // previous color.
                Color c = mContentColor.clone();
                c.alpha = mContentColor.alpha * lp.weight;
                mContentPaint.setColor(c.toArgb());
            }
            catch (CloneNotSupportedException ce) {
                LoggerFacade.error("DrawerLayout", ce);
            }
            final RectF rect = new RectF();
            rect.left = mOpenedFragmentView.getLeft();
            rect.top = mOpenedFragmentView.getTop();
            rect.right = mOpenedFragmentView.getRight();
            rect.bottom = mOpenedFragmentView.getBottom();
            // getLeft and the related getters give the laid-out position, but panels are moved by
            // translation, so the rectangle is shifted to where the panel is actually drawn.
            rect.offset(mOpenedFragmentView.getTranslationX(), mOpenedFragmentView.getTranslationY());

            // DIFFERENCE clipping removes the panel's area, so the full-size fill dims only the
            // rest.
            canvas.clipRect(rect, Region.Op.DIFFERENCE);
            canvas.drawRect(getLeft(), getTop(), getRight(), getBottom(), mContentPaint);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the layout in both directions.
        return new PanelLayoutParams(PanelLayoutParams.FILL_PARENT, PanelLayoutParams.FILL_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams( ViewGroup.LayoutParams p )
    {
        return new PanelLayoutParams( p );
    }

    /**
     * Returns null when no panel is open; otherwise returns whatever the open panel's
     * createController gives, asked anew on each call.
     */
    public ChildAwareFragment getActiveFragment() {
        return mOpenedPanel != null ? mOpenedPanel.createController() : null;
    }

    public PanelCallback getListener() {
        return mDrawerLayoutListener;
    }

    public BaseSlideFragment getOpenedPanel() {
        return mOpenedPanel;
    }

    protected void init() {
        // A clickable view consumes the touches that reach it, so they do not fall through to
        // views beneath.
        setClickable(true);
        mContentPaint.setColor(mContentColor.toArgb());
        mContentPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Closes nothing itself. It returns false when no panel is open, and otherwise the panel's
     * isCancelable answer for the caller to act on.
     */
    public boolean onBackPressed() {
        if (mOpenedPanel == null) {
            return false;
        }
        else {
            return mOpenedPanel.isCancelable();
        }
    }

    /**
     * Caches the view's own size when it changes and places the content child at its top-left
     * margins. Each drawer child is parked just outside one edge, picked by its panel orientation
     * and the screen orientation, so translation can slide it in. Example: a Start drawer in
     * portrait with t 0, top margin 0 and height 400 spans -400 to 0; at weight 0.5 with a cached
     * height of 1000 it is moved down 500, to span 100 to 500.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // A layout that follows a rotation consumes the rotation flag and resets the
        // independent-change flag. Otherwise a changed layout is recorded, so the next rotation
        // does not swap the cached size.
        if (mOrientationChangeCalled) {
            mOrientationChangeCalled = false;
            mLayoutChangeCalled = false;
        }
        else if (changed) {
            mLayoutChangeCalled = true;
        }

        if (changed) {
            mLayoutWidth = r - l;
            mLayoutHeight = b - t;
        }

        for (int i = 0, childCount = getChildCount(); i < childCount; ++i)
        {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            final PanelLayoutParams lp = (PanelLayoutParams) child.getLayoutParams();

            if (isContentView(child)) {
                final int cl = lp.leftMargin;
                final int ct = lp.topMargin;
                child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
            }
            else if (isDrawerView(child)) {
                final int cw = child.getMeasuredWidth();
                final int ch = child.getMeasuredHeight();

                switch (lp.orientation) {
                    case Start:
                        switch (mOrientation) {
                            case PORTRAIT:
                                // The two ch terms cancel, so the bottom edge is t plus the top
                                // margin and the drawer sits just above the layout.
                                child.layout(l + lp.leftMargin, t + lp.topMargin - ch, l + lp.leftMargin + cw, t + lp.topMargin + ch - ch);
                                break;

                            case PORTRAIT_REVERSE:
                                // Parked just below the bottom edge.
                                child.layout(l + lp.leftMargin, b - lp.bottomMargin, l + lp.leftMargin + cw, b - lp.bottomMargin + ch);
                                break;

                            case LANDSCAPE:
                                // The right edge equals l plus the left margin, so the drawer sits
                                // just left of the layout.
                                child.layout(l + lp.leftMargin - cw, t + lp.topMargin, l + lp.leftMargin - cw + cw, lp.topMargin + ch);
                                break;

                            case LANDSCAPE_REVERSE:
                                // The left edge is r plus the right margin, so the drawer sits
                                // just right of the layout.
                                child.layout(r + lp.rightMargin + cw - cw, t + lp.topMargin, r + lp.rightMargin + cw, lp.topMargin + ch);
                                break;
                        }
                        break;

                    case Star:
                        switch (mOrientation) {
                            case PORTRAIT:
                                // Star drawers sit past the right edge in PORTRAIT, past the left
                                // in PORTRAIT_REVERSE, above in LANDSCAPE and below in
                                // LANDSCAPE_REVERSE.
                                child.layout(r, t + lp.topMargin, r + cw, t + lp.topMargin + ch);
                                break;

                            case PORTRAIT_REVERSE:
                                child.layout(l - cw, t, l - cw + cw, t + ch);
                                break;

                            case LANDSCAPE:
                                child.layout(l + lp.leftMargin, t - ch, l + lp.leftMargin + cw, t - ch + ch);
                                break;

                            case LANDSCAPE_REVERSE:
                                child.layout(l + lp.leftMargin, b, l + lp.leftMargin + cw, b + ch);
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Requires exact sizes on both axes; only the layout editor gets a fallback. Content children
     * get exactly the size minus margins: width 1080 with 20 and 20 margins gives 1040. Drawer
     * children get that same bound, and getChildMeasureSpec then resolves their own width and
     * height against it: MATCH_PARENT fills it, WRAP_CONTENT is capped by it, and a fixed size is
     * kept.
     */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize( widthMeasureSpec );
        int heightSize = MeasureSpec.getSize( heightMeasureSpec );

        if ( widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY ) {

            if ( isInEditMode() ) {
                final int defaultWidth = 300;
                final int defaultHeight = 300;
                // In the editor an AT_MOST axis keeps its given size; only an UNSPECIFIED axis
                // falls back to 300.
                widthSize = widthMode == MeasureSpec.UNSPECIFIED ? defaultWidth : widthSize;
                heightSize = heightMode == MeasureSpec.UNSPECIFIED ? defaultHeight : heightSize;
                setMeasuredDimension( widthSize, heightSize );
            }
            else {
                throw new IllegalArgumentException( "DrawerLayout must be measured with MeasureSpec.EXACTLY." );
            }

        }
        else {
            setMeasuredDimension( widthSize, heightSize );
        }

        int widthSpec;
        int heightSpec;

        for (int i = 0, childCount = getChildCount(); i < childCount; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE ) {
                continue;
            }

            final PanelLayoutParams lp = (PanelLayoutParams)child.getLayoutParams();

            if (isContentView(child)) {
                widthSpec = MeasureSpec.makeMeasureSpec(widthSize - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY);
                heightSpec = MeasureSpec.makeMeasureSpec(heightSize - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY);
                child.measure(widthSpec, heightSpec);
            }
            else if (isDrawerView(child)) {
                widthSpec = MeasureSpec.makeMeasureSpec(widthSize - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY);
                heightSpec = MeasureSpec.makeMeasureSpec(heightSize - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY);

                widthSpec = getChildMeasureSpec(widthSpec, 0, lp.width);
                heightSpec = getChildMeasureSpec(heightSpec, 0, lp.height);

                child.measure(widthSpec, heightSpec);
            }
        }
    }

    public void onOrientationChanged(Orientation orientation) {
        // A repeated report of the same orientation changes nothing and leaves the flags
        // untouched.
        if (orientation == mOrientation) {
            return;
        }

        mOrientationChangeCalled = true;
        mOrientation = orientation;

        // With no layout since the last rotation, the cached size still has the old axes, so they
        // are swapped. For example, 1080 by 1920 becomes 1920 by 1080 before positions are
        // recomputed.
        if (!mLayoutChangeCalled) {
            int tmp = mLayoutWidth;
            mLayoutWidth = mLayoutHeight;
            mLayoutHeight = tmp;
        }

        if (mOpenedPanel == null) {
            return;
        }
        // The open panel hears the new orientation first; its stale offset is then cleared and its
        // position recomputed for the new axes.
        mOpenedPanel.onEvent(orientation);
        resetTranslation();
        updatePositionOpenedDrawer();
    }

    public void openPanel(BaseSlideFragment f) {
        // One panel at a time: a second call is ignored while any panel is recorded, including
        // during its close animation.
        if (mOpenedPanel != null) {
            return;
        }

        mOpenedPanel = f;
        mOpenedFragmentView = mOpenedPanel.getParentContainer();
        mOpeningDirection = mOpenedPanel.getDefaultDirection();
        animationOpen();
    }

    public void setListener(PanelCallback l) {
        // Every animation frame calls this listener, so it must be set before openPanel.
        mDrawerLayoutListener = l;
    }

    /**
     * Custom-mode panels go to setupCustomPanelPosition. Otherwise only Start panels on a portrait
     * screen move: translationY is the weight times the cached height, negated when isReverse() is
     * true. For example, 0.25 of 1920 gives 480, or -480 when reversed. Other panel orientations
     * and landscape screens leave the translation unchanged.
     */
    public void updatePositionOpenedDrawer() {
        if (mOpenedPanel == null) {
            return;
        }
        final PanelLayoutParams lp = (PanelLayoutParams)mOpenedFragmentView.getLayoutParams();

        if (lp.mode == PanelMode.Custom) {
            setupCustomPanelPosition(lp.weight);
            return;
        }

        boolean reverse;

        switch (lp.orientation) {
            case Start:
                reverse = mOrientation.isReverse();

                float percents = lp.weight;
                if (reverse) {
                    percents = -percents;
                }

                if (mOrientation.isPortrait()) {
                    mOpenedFragmentView.setTranslationY(percents * getCustomPanelHeight());
                }
                break;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Used when children are inflated from XML, so their panel attributes are read into
        // PanelLayoutParams.
        return new PanelLayoutParams(getContext(), attrs);
    }

}
