/*
 * Layout params for children of a panel container. On top of margins they add panel type,
 * orientation, mode, weight, an enabled flag and a duration. They can be built from a size, copied
 * from other params, or read from XML attributes, where a missing attribute keeps the field
 * default.
 */
package com.bravaren.manycam.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.bravaren.manycam.R;

final class PanelLayoutParams extends ViewGroup.MarginLayoutParams {
    public PanelType type = PanelType.Content;
    public Orientation orientation = Orientation.Port;
    /**
     * Stays null unless the params are built from XML attributes, where a missing attribute gives
     * Unspecified.
     */
    public PanelMode mode;
    public float weight = 0f;
    public boolean enabled = true;
    public int duration = 300;

    public PanelLayoutParams(int width, int height) {
        super(width, height);
    }

    public PanelLayoutParams(ViewGroup.LayoutParams lp) {
        super(lp);
        // super(lp) takes the plain LayoutParams overload, which copies only width and height.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
            setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
        }
        if (lp instanceof PanelLayoutParams) {
            final PanelLayoutParams rglp = (PanelLayoutParams)lp;
            this.type = rglp.type;
            this.orientation = rglp.orientation;
            this.duration = rglp.duration;
        }
    }

    public PanelLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The indexes passed below follow the order of attributes in R.styleable.PanelLayoutParams: 0 duration, 1
        // enabled, 2 orientation, 3 mode, 4 type.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PanelLayoutParams);
        // PanelType.fromValue returns null for any value other than 0 or 1, so an unknown XML
        // value leaves type null.
        type = PanelType.fromValue(a.getInt(4, type.getValue()));
        orientation = Orientation.fromValue(a.getInt(2, orientation.getValue()));
        // A missing mode value and an unknown one both end up as Unspecified.
        mode = PanelMode.fromValue(a.getInt(3, PanelMode.Unspecified.getValue()));
        duration = a.getInteger(0, duration);
        enabled = a.getBoolean(1, enabled);
        // Recycling returns the array to the pool, so it must not be read afterwards.
        a.recycle();
    }
}
