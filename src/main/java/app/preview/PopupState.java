/*
 * Only two values, with nothing between open and closed.
 */
package app.preview;

/**
 * Whether the popup menu of a preview box is open.
 */
public enum PopupState {
    Opened,
    Closed
}
