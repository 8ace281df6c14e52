/*
 * Plain constants with no data; Play shows while playback is paused and Pause while it runs.
 */
package com.bravaren.manycam.ui.activity.start;

/**
 * State of the top bar's play/pause button for the active source: hidden when the source cannot
 * be paused, otherwise the action the button offers.
 */
public enum PlaybackAction {
    Hide,
    Play,
    Pause
}
