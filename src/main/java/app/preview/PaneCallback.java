package app.preview;

import app.media.Corner;
import app.media.Rotation;

/**
 * Pane events the live box and the deletion area report to the preview's owner: whether a point
 * lies in the zone that hides the pane, a pane refresh, a close tap and a swipe to a corner.
 */
public interface PaneCallback {
    boolean isInHideZone(float x, float y);

    void refresh();

    void onClose();

    void onSwipe(Rotation rotation, Corner corner);
}
