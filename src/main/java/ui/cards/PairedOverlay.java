/*
 * Shows and hides two views together: the base class's rootView and the second view passed to the
 * constructor.
 */
package ui.cards;

import android.view.View;

import com.bravaren.manycam.ui.widgets.DualTextItem;

public class PairedOverlay extends DualTextItem {
    private View secondaryView;

    public PairedOverlay(View view1, View view2) {
        super(view1, -1, "");
        // Kept here because the base class holds only the first view.
        secondaryView = view2;
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
        secondaryView.setVisibility(View.GONE);
    }

    public void show() {
        rootView.setVisibility(View.VISIBLE);
        secondaryView.setVisibility(View.VISIBLE);
    }
}
