/*
 * A one-method callback contract that lets any scroll observer hand over a view's offsets after
 * each scroll change.
 */
package ui.scroll;

import android.view.View;

/**
 * Receives scroll position changes of a view attached through {@link ScrollObserver}: the current
 * position first, the previous position second (same order as View.OnScrollChangeListener).
 */
public interface ScrollListener {
	void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
}
