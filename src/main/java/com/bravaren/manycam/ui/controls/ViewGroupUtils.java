/*
 * Static helpers for laying out child views: summing spacing for visible children, reversing a
 * LinearLayout's child order, and setting spacing margins between visible children. Views with
 * visibility GONE count as absent in the size and margin helpers.
 */
package com.bravaren.manycam.ui.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewGroupUtils {
    /**
     * Counts the margin once for each visible child and the padding once between each adjacent
     * pair. For example, 3 visible children with margin 10 and padding 4 give 3*10 + 2*4 = 38;
     * with no visible children the result is 0.
     */
    public static int sumVisibleSize(ViewGroup container, int margin, int padding) {
        boolean seen = false;
        int size = 0;

        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View view = container.getChildAt(i);
            if (view.getVisibility() == View.GONE) {
                continue;
            }
            if (seen) {
                size += padding;
            }
            size += margin;
            seen = true;
        }

        return size;
    }

    /**
     * Collects the children first because removeAllViews empties the container, then adds them
     * back from last to first.
     */
    public static void reverseChildren(LinearLayout container) {
        List<View> views = new ArrayList<>(container.getChildCount());
        for (int i=0; i < container.getChildCount(); i++) {
            views.add(container.getChildAt(i));
        }
        container.removeAllViews();
        for (int i=views.size() - 1; i >= 0; i--) {
            container.addView(views.get(i));
        }
    }

    /**
     * With fewer than two children nothing changes. Otherwise a first child with another id
     * reverses the whole order, which for two children is a swap.
     */
    public static void ensureFirstChildId(int id, LinearLayout container) {
        if (container.getChildCount() < 2) {
            return;
        }
        if (container.getChildAt(0).getId() != id) {
            reverseChildren(container);
        }
    }

    /**
     * Walking back from the last child, the last visible child and every GONE child get zero
     * margins, and each other visible child gets the right and bottom spacing. For example,
     * visible A, GONE B and visible C leave only A with spacing.
     */
    public static void setSpacingMargins(ViewGroup container, int rightMargin, int bottomMargin) {
        boolean seenVisible = false;

        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View view = container.getChildAt(i);
            // Each child's params must be MarginLayoutParams, or the cast throws
            // ClassCastException.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            if (seenVisible && view.getVisibility() != View.GONE) {
                params.setMargins(0, 0, rightMargin, bottomMargin);
            } else {
                params.setMargins(0,0,0,0);
            }
            if (view.getVisibility() != View.GONE) {
                seenVisible = true;
            }
        }
    }
}
