/*
 * Hooks for a gesture listener, expanded visibility and dismissal.
 */
package app.preview;

public interface PreviewBoxCallbacks {
	void setGestureListener(GestureListener listener);

	void setVisibleState(boolean expanded);

	void onDismiss();
}
