/*
 * A plain three-value enum; the values carry no data or behaviour.
 */
package com.bravaren.manycam.ui.activity.start;

/**
 * State of the top bar's flash button for the active source: hidden when the source has no
 * flash, otherwise showing whether the flash is on or off.
 */
public enum FlashState {
    Hide,
    On,
    Off
}
