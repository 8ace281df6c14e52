/*
 * Callback contract that sub panes use to reach their hosting environment.
 */
package app.preview;

public interface PaneEnvironment extends PreviewBoxCallbacks {

}
