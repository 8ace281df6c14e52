/*
 * Plain constants with no data or behavior; exactly one describes the source button at a time, and
 * None leaves the button without an action.
 */
package com.bravaren.manycam.ui.activity.start;

/**
 * What the top bar's source button offers for the active source: nothing, switching the camera,
 * or picking a new movie, image, IP camera or remote device.
 */
public enum SourceState {
    None,
    SwitchCamera,
    SelectMovie,
    SelectImage,
    SelectIpCam,
    SelectRemoteDevice
}
