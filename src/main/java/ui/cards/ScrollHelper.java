/*
 * Smoothly scrolls a ScrollView vertically to a given view's top edge.
 */
package ui.cards;

import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;

public class ScrollHelper {
    private final ScrollView scrollView;

    public ScrollHelper(ScrollView scrollView1) {
        this.scrollView = scrollView1;

        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, scrollView.getResources().getDisplayMetrics());
    }

    public void scrollToView(View view) {
        // getTop is measured from the view's own parent, so the target lines up only for views
        // placed directly in the scroll content.
        scrollView.smoothScrollTo(0, view.getTop());
    }
}
