/*
 * Passes each platform scroll-change event unchanged to a ScrollListener, so ScrollObserver can
 * use that listener type on API 23 and later.
 */
package ui.scroll;

import android.view.View;

/**
 * Adapts a {@link ScrollListener} to {@link View.OnScrollChangeListener}.
 */
public class ScrollChangeAdapter implements View.OnScrollChangeListener {

	private final ScrollListener listener;

	public ScrollChangeAdapter(ScrollListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		listener.onScrollChange(v, scrollX, scrollY, oldScrollX, oldScrollY);
	}
}
