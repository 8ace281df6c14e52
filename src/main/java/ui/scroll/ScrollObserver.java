/*
 * Reports scroll changes of registered views, one ScrollListener per view. From API 23 it sets a
 * ScrollChangeAdapter directly on each view. Below that, it adds one shared listener to each
 * view's ViewTreeObserver. On each callback it compares every tracked view's scroll offset with
 * its stored position and notifies only the views that moved. A layout listener moves the shared
 * listener when a view reports a new observer. Map keys are held weakly.
 */
package ui.scroll;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Behavior utility that provides a convenient way to attach
 * {@link View#setOnScrollChangeListener(View.OnScrollChangeListener)} and
 * {@link ViewTreeObserver#addOnScrollChangedListener(ViewTreeObserver.OnScrollChangedListener)}
 * depending on the SDK level.
 */
public class ScrollObserver {

	private final WeakHashMap<View, ScrollState> scrollStates = new WeakHashMap<>();
	private final ViewTreeObserver.OnScrollChangedListener scrollListener = () -> {
		dispatchScrollChanges();
	};
	private final View.OnLayoutChangeListener layoutListener = (view, left,
														   top, right, bottom, oldLeft,
														   oldTop, oldRight, oldBottom)
			-> onViewLayoutChange(view, left, top, right, bottom, oldLeft, oldTop,
			oldRight, oldBottom);

	/**
	 * True when another tracked view uses the same ViewTreeObserver; detach then leaves the shared
	 * listener in place so that view keeps getting updates.
	 */
	private boolean sharesObserver(final View view) {
		for (final Map.Entry<View, ScrollState> entry : scrollStates.entrySet()) {
			if (entry.getKey() != view
					&& entry.getKey().getViewTreeObserver() == view.getViewTreeObserver()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: stored (0,120), view now at (0,150). The listener gets new 0,150 and old 0,120,
	 * then the stored point becomes (0,150). Views that have not moved get no call.
	 */
	private void dispatchScrollChanges() {
		int viewX, viewY;
		int lastPositionX, lastPositionY;
		for (Map.Entry<View, ScrollState> entry : scrollStates.entrySet()) {
			viewX = Math.round(entry.getKey().getScrollX());
			viewY = Math.round(entry.getKey().getScrollY());
			lastPositionX = entry.getValue().position.x;
			lastPositionY = entry.getValue().position.y;
			if (viewX != lastPositionX || viewY != lastPositionY) {
				entry.getValue().listener.onScrollChange(entry.getKey(), viewX, viewY,
						lastPositionX, lastPositionY);
				entry.getValue().position.x = viewX;
				entry.getValue().position.y = viewY;
			}
		}
	}

	private void onViewLayoutChange(View view,
									int left, int top, int right, int bottom,
									int oldLeft, int oldTop, int oldRight, int oldBottom) {
		ScrollState state = scrollStates.get(view);
		if (state == null) {
			return;
		}
		// When the view now reports a different observer from the stored one, the shared listener
		// is moved to the current observer so scroll callbacks keep arriving.
		if (state.observer != view.getViewTreeObserver()) {
			removeScrollListener(state.observer, scrollListener);
			state.observer = view.getViewTreeObserver();
			addScrollListener(state.observer, scrollListener);
		}
	}

	/**
	 * ViewTreeObserver throws IllegalStateException when used after it is no longer alive, so dead
	 * observers are skipped.
	 */
	private static void addScrollListener(ViewTreeObserver observer,
										  ViewTreeObserver.OnScrollChangedListener listener) {
		if (observer.isAlive()) {
			observer.addOnScrollChangedListener(listener);
		}
	}

	private static void removeScrollListener(ViewTreeObserver observer,
											 ViewTreeObserver.OnScrollChangedListener listener) {
		if (observer.isAlive()) {
			observer.removeOnScrollChangedListener(listener);
		}
	}

	/**
	 * Per-view record: the last reported offset, the listener to notify, and the observer the
	 * shared listener was added to.
	 */
	private static class ScrollState {
		Point position;
		ScrollListener listener;
		ViewTreeObserver observer;

		public ScrollState(Point position, ScrollListener listener, ViewTreeObserver observer) {
			this.position = position;
			this.listener = listener;
			this.observer = observer;
		}
	}

	/**
	 * View.setOnScrollChangeListener exists only from API 23 (M).
	 */
	private static boolean supportsScrollChangeListener() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	@SuppressLint("NewApi")
	public void attach(View view, ScrollListener listener) {
		if (view == null || listener == null) {
			return;
		}

		if (supportsScrollChangeListener()) {
			view.setOnScrollChangeListener(new ScrollChangeAdapter(listener));
			// The null value only records the view so detach and detachAll can find it. On this
			// SDK path the shared listener is never registered, so dispatchScrollChanges never
			// reads the value.
			scrollStates.put(view, null);
			return;
		}

		// Removing before adding keeps the listeners from being added twice when another view
		// already shares this observer. Attaching a view that is already tracked only replaces its
		// state.
		if (!scrollStates.containsKey(view)) {
			view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
			view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
			view.removeOnLayoutChangeListener(layoutListener);
			view.addOnLayoutChangeListener(layoutListener);
		}

		// The stored start is the current offset, so the first report covers only movement after
		// attach.
		ScrollState state = new ScrollState(new Point(view.getScrollX(), view.getScrollY()),
				listener, view.getViewTreeObserver());
		scrollStates.put(view, state);
	}

	public void detachAll() {
		// iterate over a copy because detach() removes entries from the map
		for (View view : new ArrayList<>(scrollStates.keySet())) {
			detach(view);
		}
	}

	@SuppressLint("NewApi")
	public void detach(View view) {
		// An empty map means nothing is attached.
		if (view == null || scrollStates.size() == 0) {
			return;
		}
		// On the API 23 path this listener was never added, so removing it has no effect.
		view.removeOnLayoutChangeListener(layoutListener);
		if (supportsScrollChangeListener()) {
			view.setOnScrollChangeListener(null);
		} else if (!sharesObserver(view)) {
			view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
		}
		scrollStates.remove(view);
	}
}
