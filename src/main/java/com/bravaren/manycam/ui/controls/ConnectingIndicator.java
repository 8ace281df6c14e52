/*
 * Draws a white, anti-aliased half-circle outline in a square sized from the start button's width,
 * stroked at a width taken from a dimension resource.
 */
package com.bravaren.manycam.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import com.bravaren.manycam.R;

@Keep
public class ConnectingIndicator extends View {

    private static final int START_ANGLE_POINT = 90;

    private RectF mRect;
    private Paint mPaint;

    private float mAngle;

    public ConnectingIndicator (Context context, AttributeSet attrs) {
        super(context, attrs);
        final int strokeWidth = (int)getResources().getDimension(R.dimen.activity_start_connecting_indicator_stroke_width);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setColor(0xFFFFFFFF);

        final float width = getResources().getDimension(R.dimen.activity_start_button_start_width);
        // Left and top are inset by one stroke width, which keeps the path-centered stroke inside
        // the view on those sides; right and bottom use the full button width.
        mRect = new RectF(strokeWidth, strokeWidth, width, width);

        mAngle = 180.f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The arc starts at 90 degrees, which is the bottom in Android's clockwise angles, and
        // sweeps 180 clockwise, so the left half is drawn.
        canvas.drawArc(mRect, START_ANGLE_POINT, mAngle, false, mPaint);
    }
}
