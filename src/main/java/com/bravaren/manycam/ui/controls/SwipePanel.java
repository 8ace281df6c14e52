/*
 * A touch-driven overlay view group that holds a vertical list container and a single
 * selected-item frame, centers both horizontally and places both at one top offset. Touches go
 * from onTouchEvent to a GestureDetector that calls back into this class. onDown accepts only
 * touches inside a strip at the bottom. onScroll then enters either a vertical list-scrolling mode
 * or a horizontal value-changing mode, and the mode flags decide in drawChild which children are
 * painted until the up or cancel event clears them. updatePositions hides the list row nearest the
 * top slot so the selected frame shows in its place.
 */
package com.bravaren.manycam.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.bravaren.manycam.R;


import app.media.Color;

/**
 * The class is its own gesture listener: init passes this to the GestureDetector, so the
 * detector's callbacks land in the methods below.
 */
@Keep
public final class SwipePanel extends ViewGroup
    implements GestureDetector.OnGestureListener {
    /**
     * GestureDetector reports fling velocity in pixels per second. onFling compares velocityY with
     * the negative of this value, so only upward flings faster than it count.
     */
    private static final float SWIPE_MIN_VELOCITY = 1000.0F;
    /**
     * Mode flags set by onScroll only while both are false, so one gesture enters at most one
     * mode; onUp clears both.
     */
    private boolean mDrawChangeValue = false;
    private boolean mDrawSelected = false;
    /**
     * The value -1 means no row is selected. notifyDataChanged resets to it, so the next
     * updatePositions treats any nearest row as a change.
     */
    private int mSelectedIndex = -1;
    private boolean mActivated = false;
    private LinearLayout mContentView;
    /**
     * True from an accepted onDown until the next up or cancel, so onTouchEvent still routes that
     * up event while the panel is not activated.
     */
    private boolean mSwipePanelTap = false;

    private GestureDetector mGestureDetector;
    private DataAdapter mDataAdapter;
    /**
     * Strip bounds are read lazily in onDown; a bottom of zero marks them as not yet read.
     */
    private float mSwipePanelHeight;
    private float mSwipePanelBottom;
    private float mSwipePanelLeft;
    private FrameLayout mSelectedView;
    private Color mSelectedNameTextColor = new Color("#00FF00");
    private TextView mSelectedNameView;
    private Color mSelectedValueTextColor = new Color("#FFFFFF");
    private TextView mSelectedValueView;
    private Color mChangeNameTextColor = new Color("#FFFFFF");
    private Color mChangeValueTextColor = new Color("#00FF00");
    /**
     * Top position in pixels, shared by the list and the selected frame in onLayout.
     */
    private float mOffsetContent = 0.0F;
    private Color mContentBackgroundColor = new Color("#99000000");
    /**
     * Height of one row slot. It sizes the selected item, bounds the scroll clamp and sets the
     * target centre in updatePositions.
     */
    private float mItemHeight = 48.0F;
    private float mSwipePanelWidth = 100.0F;
    private Color mSelectedBackgroundColor = new Color("#99000000");

    public SwipePanel(Context context) {
        super(context);
        init(context, null);
    }

    public SwipePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SwipePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mGestureDetector = new GestureDetector(this.getContext(), this);

        mContentView = new LinearLayout(this.getContext(), null);
        mContentView.setOrientation(LinearLayout.VERTICAL);
        mContentView.setBackgroundColor(mContentBackgroundColor.toArgb());
        if (attrs != null) {
            // The TypedArray is recycled in the finally block, so it is released even if a read
            // throws.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SwipePanel, 0, 0);
            try {
                mSwipePanelWidth = typedArray.getDimension(R.styleable.SwipePanel_swipePanelWidth, mSwipePanelWidth);
                // The width attribute is read before these params are built, so the list takes the
                // styled width.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)mSwipePanelWidth, LayoutParams.WRAP_CONTENT);
                mContentView.setLayoutParams(layoutParams);
                mOffsetContent = typedArray.getDimension(R.styleable.SwipePanel_swipePanelOffset, mOffsetContent);
                mItemHeight = typedArray.getDimension(R.styleable.SwipePanel_swipePanelItemHeight, mItemHeight);
            } finally {
                typedArray.recycle();
            }
        }
        // The list is added first and the selected frame second, so in index order the frame is
        // drawn over the list.
        this.addView(mContentView);

        LayoutInflater inflater = LayoutInflater.from(context);

        mSelectedView = new FrameLayout(context, null);
        mSelectedView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mSelectedView.setBackgroundColor(mSelectedBackgroundColor.toArgb());

        View itemView = inflater.inflate(R.layout.swipe_panel_item, this, false);
        // The selected item gets exactly one row's size, panel width by item height, so it can
        // cover the hidden row.
        itemView.setLayoutParams(new LayoutParams((int)mSwipePanelWidth, (int)mItemHeight));
        mSelectedNameView = itemView.findViewById(R.id.swipe_panel_name_view);
        mSelectedNameView.setTextColor(mSelectedNameTextColor.toArgb());
        mSelectedValueView = itemView.findViewById(R.id.swipe_panel_value_view);
        mSelectedValueView.setTextColor(mSelectedValueTextColor.toArgb());

        mSelectedView.addView(itemView);
        this.addView(mSelectedView);
        this.notifyDataChanged();
    }

    /**
     * Called from onTouchEvent, not by the detector. It returns false when not activated, so
     * onTouchEvent falls back to the detector's result.
     */
    public boolean onUp(MotionEvent event) {
        this.mSwipePanelTap = false;
        if (!this.mActivated)
            return false;
        this.mDrawSelected = false;
        this.mDrawChangeValue = false;
        invalidate();
        return true;
    }

    public void notifyDataChanged() {
        this.mSelectedIndex = -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        LayoutParams layoutParams = this.mContentView.getLayoutParams();
        // When the layout width is a fixed pixel size, as set from the width attribute,
        // getChildMeasureSpec with zero padding yields an exact spec of that size. Wrap content
        // yields an at-most spec.
        int widthSpec = ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY), 0, layoutParams.width);
        int heightSpec = ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.EXACTLY), 0, layoutParams.height);
        this.mContentView.measure(widthSpec, heightSpec);
        LayoutParams selectedParams = this.mSelectedView.getLayoutParams();
        widthSpec = ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY), 0, selectedParams.width);
        heightSpec = ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.EXACTLY), 0, selectedParams.height);
        this.mSelectedView.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int nWidth = right - left;
        float centerX = nWidth / 2.0F;
        // Example: a width of 1080 and a list 300 wide give centerX 540, left 390 and right 690.
        left = (int)(centerX - this.mContentView.getMeasuredWidth() / 2.0F);
        right = left + this.mContentView.getMeasuredWidth();
        top = (int)this.mOffsetContent;
        bottom = top + this.mContentView.getMeasuredHeight();
        this.mContentView.layout(left, top, right, bottom);
        // the selected item shares the top edge of the content list
        left = (int)(centerX - this.mSelectedView.getMeasuredWidth() / 2.0F);
        right = left + this.mSelectedView.getMeasuredWidth();
        bottom = top + this.mSelectedView.getMeasuredHeight();
        this.mSelectedView.layout(left, top, right, bottom);
        // Rows have valid tops only after layout, so the nearest row is recomputed here.
        updatePositions();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Bounds are read once, on the first down. Later size changes are not picked up while the
        // bottom stays non-zero.
        if (this.mSwipePanelBottom == 0.0F) {
            this.mSwipePanelBottom = getHeight();
            this.mSwipePanelHeight = getResources().getDimension(R.dimen.activity_start_effect_panel_height);
            this.mSwipePanelLeft = getResources().getDimension(R.dimen.effects_panel_margins_left);
        }
        // only touches inside the panel strip at the bottom start a gesture
        float fY = event.getY();
        // Example: bottom 1920 and strip height 200 accept y from 1720 to 1920 inclusive, with x
        // at or right of the left margin.
        if (fY <= this.mSwipePanelBottom && fY >= this.mSwipePanelBottom - this.mSwipePanelHeight && event.getX() >= this.mSwipePanelLeft) {
            this.mSwipePanelTap = true;
            return true;
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {}

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        if (!this.mActivated) return false;
        if (this.mDrawSelected) {
            // The detector's distance is previous minus current position, so subtracting it makes
            // the list follow the finger.
            float translationY = this.mContentView.getTranslationY() - distanceY;
            if (translationY > 0.0F) {
                translationY = 0.0F;
            }
            // Keeps at least one item height of the list below its laid-out top. With a list 480
            // high and rows 48 high, the translation stays within -432 and 0.
            if (translationY + this.mContentView.getMeasuredHeight() < this.mItemHeight)
                translationY = this.mItemHeight - this.mContentView.getMeasuredHeight();
            this.mContentView.setTranslationY(translationY);
            updatePositions();
            return true;
        }
        if (this.mDrawChangeValue) {
            // A negative distanceX means the finger moved right, which maps to an increase.
            changeValue((distanceX < 0.0F));
            throw new NullPointerException();
        }
        // The vertical check runs first, so a diagonal step past 20 pixels on both axes enters
        // list mode. The selected colours are reapplied because change mode may have replaced
        // them.
        if (Math.abs(distanceY) > 20.0F) {
            this.mDrawSelected = true;
            this.mSelectedNameView.setTextColor(this.mSelectedNameTextColor.toArgb());
            this.mSelectedValueView.setTextColor(this.mSelectedValueTextColor.toArgb());
            invalidate();
            return true;
        }
        // Change mode recolours the selected item with the change colours.
        if (Math.abs(distanceX) > 20.0F) {
            this.mDrawChangeValue = true;
            this.mSelectedNameView.setTextColor(this.mChangeNameTextColor.toArgb());
            this.mSelectedValueView.setTextColor(this.mChangeValueTextColor.toArgb());
            invalidate();
            return true;
        }
        return false;
    }
    private void changeValue(boolean increase) {
    }

    @Override
    public void onLongPress(MotionEvent event) {}

    @Override
    public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
        boolean flungUp = velocityY < -SWIPE_MIN_VELOCITY;
        if (!mActivated && flungUp) {
            throw new NullPointerException();
        }
        return false;
    }

    /**
     * The target is the centre of the first slot, half an item height below the list's laid-out
     * top. Example with 48-pixel rows at 0, 48 and 96 and translation -50: the centres are -26, 22
     * and 70, the distances to 24 are 50, 2 and 46, so row 1 wins. The strict less-than keeps the
     * earlier row on ties.
     */
    private void updatePositions() {
        int resultIndex = -1;
        int childCount = mContentView.getChildCount();
        float centerY = mItemHeight / 2.0F, minDistance = Float.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            View childView = mContentView.getChildAt(i);
            // Every row is made visible first, so the row hidden by the previous call shows again.
            childView.setVisibility(VISIBLE);
            float itemCenterY = childView.getTop() + ((childView.getBottom() - childView.getTop()) / 2.0F);
            itemCenterY += mContentView.getTranslationY();
            float distance = Math.abs(centerY - itemCenterY);
            if (distance < minDistance) {
                minDistance = distance;
                resultIndex = i;
            }
        }
        // With no rows the index stays -1 and nothing is hidden.
        if (resultIndex >= 0) {
            mContentView.getChildAt(resultIndex).setVisibility(INVISIBLE);
            // The stored index changes only when the nearest row differs from the last one
            // recorded.
            if (this.mSelectedIndex != resultIndex) {
                this.mSelectedIndex = resultIndex;
                throw new NullPointerException();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The detector always sees the event first, so its internal state stays in step even when
        // the up is handled here.
        boolean result = this.mGestureDetector.onTouchEvent(motionEvent);
        // ACTION_UP and ACTION_CANCEL are routed to onUp here because GestureDetector has no up
        // callback. This clears the tap flag and ends any active mode.
        if (this.mActivated || this.mSwipePanelTap)
            if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && onUp(motionEvent))
                return true;
        return result;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // No child is drawn while neither mode is active, so the panel paints nothing when idle.
        // In change mode only the selected frame is drawn. In list mode both are drawn, the list
        // first.
        if (this.mDrawChangeValue) {
            if (child == this.mSelectedView)
                super.drawChild(canvas, this.mSelectedView, drawingTime);
        } else if (this.mDrawSelected) {
            if (child == this.mContentView)
                super.drawChild(canvas, this.mContentView, drawingTime);
            if (child == this.mSelectedView)
                super.drawChild(canvas, this.mSelectedView, drawingTime);
        }
        return true;
    }

    @Override
    public final void setActivated(boolean activated) {
        // This flag gates onScroll, onUp and the up routing in onTouchEvent. super is not called,
        // so the view's own activated state is left unchanged.
        this.mActivated = activated;
    }

    public final boolean getActivated() {
        return this.mActivated;
    }

    public final void setContentBackgrouindColor(Color color) {
        // Stores a new Color built from the caller's ARGB value, not the caller's object, and
        // applies it to the list background at once.
        this.mContentBackgroundColor = new Color(color.toArgb());
        this.mContentView.setBackgroundColor(this.mContentBackgroundColor.toArgb());
    }

    public final Color getContentBackgroundColor() {
        // Returns a new Color built from the stored ARGB value, not the stored object.
        return new Color(this.mContentBackgroundColor.toArgb());
    }

    public final DataAdapter getDataAdapter() {
        return this.mDataAdapter;
    }

    public final void setDataAdapter(DataAdapter in) {
    }

    public static abstract class DataAdapter {
    }
}
