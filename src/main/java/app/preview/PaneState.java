/*
 * Four states, with Opening and Closing lying between Opened and Closed.
 */
package app.preview;

/**
 * Where the sliding preview pane is: fully open, fully closed, or moving between the two.
 */
public enum PaneState {
    Opening,
    Opened,
    Closing,
    Closed
}
