/*
 * Wraps the layout's one scroll view with id scroll. It is typed as HorizontalScrollView in
 * portrait and as ScrollView otherwise, and the scroll calls go to whichever one was found. The
 * given amount becomes x on the horizontal view and y on the vertical one.
 */
package ui.scroll;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.bravaren.manycam.R;

import app.screen.Orientation;

/**
 * Provides general methods that work with either the horizontal or the vertical
 * scroll view of a layout, depending on the orientation.
 */
public class ScrollViewHolder {

	private ScrollView verticalView;
	private HorizontalScrollView horizontalView;

	private Orientation config;

	public ScrollViewHolder(View root, Orientation config) {
		this.config = config;
		// Only the field for this orientation is set; the other stays null.
		if (config.isPortrait()) {
			horizontalView = root.findViewById(R.id.scroll);
		} else {
			verticalView = root.findViewById(R.id.scroll);
		}
	}

	private boolean isHorizontal() {
		return config.isPortrait();
	}

	public ViewGroup getContainer() {
		return isHorizontal() ? horizontalView : verticalView;
	}

	public void animateScrollTo(int y) {
		if (isHorizontal()) {
			horizontalView.smoothScrollTo(y, 0);
		} else {
			verticalView.smoothScrollTo(0, y);
		}
	}

	public void jumpScrollTo(int y) {
		if (isHorizontal()) {
			horizontalView.scrollTo(y, 0);
		} else {
			verticalView.scrollTo(0, y);
		}
	}
}
