package app.preview;

import app.media.Corner;
import app.media.Rotation;

/**
 * Pane events the live box reports to the preview's owner: a swipe from a corner, a refresh, a
 * close tap, and whether a lifted finger lies in the zone that hides the pane.
 */
public interface Hittable {
	void onSwipe(Rotation rotation, Corner corner);
	void refresh();

	void onClose();

	boolean isInHideZone(float touchX, float touchY);
}
