/*
 * Callback that sub panes use to report a state change of an item.
 */
package app.preview;

interface PaneListener {
    void onStateChanged(Item item);
}
