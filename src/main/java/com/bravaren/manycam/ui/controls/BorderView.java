/*
 * Draws solid border strips along chosen edges of a view, taking color, width and a side bitmask
 * from layout attributes. Without attributes the width is 1 and all four sides are drawn. The
 * constructor runs init once, and onDraw then fills one full-length rectangle for each set bit.
 */
package com.bravaren.manycam.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bravaren.manycam.R;
import app.media.Color;

public class BorderView extends View {

    private Paint paint;
    private Color borderColor;
    private float borderWidth = 0;
    private int sides;

    public BorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        borderWidth = 1f;
        borderColor = new Color(1f, 0f, 1f, 0f);
        // The default mask is 0b1111 (15), so every side is enabled.
        sides = BorderSides.left | BorderSides.top | BorderSides.right | BorderSides.bottom;

        if(attrs != null && context != null) {
            TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BorderView, 0, 0);

            // Attribute indices: 0 = color, 1 = sides, 2 = width
            try {
                // getDimension converts the attribute's unit into pixels; the default of 1 stays
                // in pixels.
                borderWidth = array.getDimension(2, borderWidth);
                int color = array.getColor(0, borderColor.toArgb());
                borderColor = new Color(color);

                // A value of 0 draws nothing, and 5 (left | right) draws only the vertical edges.
                sides = array.getInteger(1, sides);
            }
            finally {
                // Recycling in finally releases the TypedArray even if one of the reads throws.
                array.recycle();
            }
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The color is set again on every draw, so the paint always matches the current
        // borderColor.
        paint.setColor(borderColor.toArgb());

        if((sides & BorderSides.left) == BorderSides.left) {
            canvas.drawRect(0,0,borderWidth, getHeight(), paint);
        }

        if((sides & BorderSides.top) == BorderSides.top) {
            canvas.drawRect(0,0,getWidth(), borderWidth, paint);
        }

        if((sides & BorderSides.right) == BorderSides.right) {
            // For a view 100 pixels wide with a width of 4, this strip spans x from 96 to 100;
            // strips on adjacent sides overlap at the corners.
            canvas.drawRect(getWidth() - borderWidth,0,getWidth(), getHeight(), paint);
        }

        if((sides & BorderSides.bottom) == BorderSides.bottom) {
            canvas.drawRect(0,getHeight() - borderWidth,getWidth(), getHeight(), paint);
        }
    }

    // Bit flags selecting which sides get a border
    private static class BorderSides {
        public static int left   = 0b00000001;
        public static int top    = 0b00000010;
        public static int right = 0b00000100;
        public static int bottom = 0b00001000;
    }
}
