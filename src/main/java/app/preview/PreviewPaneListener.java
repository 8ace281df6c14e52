/*
 * Receives a preview pane's state transitions and each of its new bounds.
 */
package app.preview;

import app.media.OrientedRect;

interface PreviewPaneListener {
    void onStateChange(PaneState paneState);

    void onBoundsChange(OrientedRect rect);
}
