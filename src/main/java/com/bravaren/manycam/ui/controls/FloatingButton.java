/*
 * Draws a round button: a filled circle with a drop shadow, colored by state (normal, pressed or
 * disabled), with an optional bitmap icon centered on top. init sets default colors, then
 * overrides them and loads the icon from styled attributes. onTouchEvent tracks the pressed state
 * that onDraw reads, and fires the click listener only on a release inside the view.
 */
package com.bravaren.manycam.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;

import app.session.ResourceIds;

import com.bravaren.manycam.R;

@Keep
public final class FloatingButton extends View {

    private Paint paint;
    private float shadowSize = 0f;
    private int shadowColor;
    private int mNormalColor;
    private int mPressedColor;
    private int mDisabledColor;
    private int mIconID;
    private Paint mBitmapPaint = new Paint();
    private boolean isDown;

    private Bitmap mBitmap = null;

    public FloatingButton(Context context) {
        super(context);
        // When built from code, the icon id stays 0 rather than -1 and no icon is loaded, so
        // setIcon(0) then returns early.
        mIconID = 0;
        init(context, null);
    }

    private void init(Context context, AttributeSet attributeSet) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // The software layer lets the shadow set through setShadowLayer appear on the circle,
        // since hardware rendering on older Android versions skips shadows on shapes.
        setLayerType(LAYER_TYPE_SOFTWARE, paint);
        shadowSize = 0f;
        shadowColor = 0x5A000000;
        mNormalColor = 0xff4cb6ac;
        mPressedColor = 0xff30726c;
        mDisabledColor = 0xff707070;

        if (attributeSet == null || context == null)
            return;

        // The indices below are positions in ResourceIds.effectStyleIds, so they must follow that
        // array's order. Each default above is kept when its attribute is absent.
        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, ResourceIds.effectStyleIds, 0, 0);

        try {
            shadowSize = a.getDimension(9, shadowSize);
            shadowColor = a.getColor(8, shadowColor);
            mNormalColor = a.getColor(6, mNormalColor);
            mPressedColor = a.getColor(7, mPressedColor);
            mDisabledColor = a.getColor(0, mDisabledColor);
            // Gives -1 when no icon attribute is present, which loadIcon treats as no icon.
            mIconID = a.getResourceId(1, -1);

            loadIcon();
        } finally {
            a.recycle();
        }
    }

    /**
     * Only bitmap drawables are used. Any other drawable type returns false and leaves the
     * previous bitmap in place, and the return value tells setIcon whether to redraw.
     */
    private boolean loadIcon() {
        if (mIconID != -1) {
            Drawable drawable = getResources().getDrawable(mIconID);
            if ( drawable instanceof BitmapDrawable ) {
                mBitmap = ((BitmapDrawable) drawable).getBitmap();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setShadowLayer(0, 0, 0, 0);
        int height = getHeight();

        float x = getWidth() / 2f;
        float y = height / 2f;
        // The radius leaves room for the shadow: width 120 and shadow 8 give a 52-pixel circle at
        // the center.
        float radius = x - shadowSize;

        if (isEnabled()) {
            if (isDown) {
                paint.setColor(mPressedColor);
            }
            else {
                paint.setColor(mNormalColor);
            }
        }
        else {
            paint.setColor(mDisabledColor);
        }

        // When the state color equals the transparent button color, the circle and its shadow are
        // skipped and only the icon shows.
        boolean isTransparent = paint.getColor() == getContext().getResources().getColor(R.color.activity_start_button_transparent);
        if ( !isTransparent ) {
            // The blur is shadowSize and the shadow is shifted down by half of it. The shadow is
            // cleared again afterward so the icon draws without one.
            paint.setShadowLayer(shadowSize, 0, shadowSize / 2f, shadowColor);
            canvas.drawCircle(x, y, radius, paint);
            paint.setShadowLayer(0, 0, 0, 0);
        }

        if ( mBitmap != null ) {

            if (isEnabled()) {
                mBitmapPaint.setAlpha(255);
            } else {
                // A disabled button shows its icon at roughly half opacity, 120 out of 255.
                mBitmapPaint.setAlpha(120);
            }

            canvas.drawBitmap(mBitmap,
                    (getWidth() - mBitmap.getWidth()) / 2.f,
                    (getHeight() - mBitmap.getHeight()) / 2.f,
                    mBitmapPaint);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDown = true;
                invalidate();
                return true;

            case MotionEvent.ACTION_CANCEL:
                isDown = false;
                invalidate();
                return true;

            // The click fires only if the finger is lifted inside the bounds; ACTION_CANCEL clears
            // the pressed state without a click.
            case MotionEvent.ACTION_UP:
                isDown = false;
                // A disabled button, or one without a listener, still clears its pressed look but
                // never clicks.
                if ((isEnabled()) && (hasOnClickListeners())) {
                    RectF tmpRect = new RectF(0, 0, getWidth(), getHeight());
                    if ( tmpRect.contains(event.getX(), event.getY())) {
                        callOnClick();
                    }
                }
                invalidate();
                return true;
        }
        return false;
    }

    public final void setIcon(int iconId) {
        // An unchanged id is ignored. The new id is stored even if loading fails, and a redraw
        // happens only when a bitmap was taken.
        if ( iconId == mIconID) {
            return;
        }
        mIconID = iconId;
        if ( loadIcon() ) {
            invalidate();
        }
    }

    public void setNormalColor( int color ) {
        mNormalColor = color;
        invalidate();
        requestLayout();
    }

    public void setPressedColor( int color ) {
        mPressedColor = color;
        invalidate();
        requestLayout();
    }

    public FloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FloatingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

}
