/*
 * Replaces a menu's ScreenHelper, which decides portrait or landscape pointer placement.
 */
package app.scene;

import app.screen.ScreenHelper;

public final class RemoteControlMenuAccessor
{
    public static void setOrientation(RemoteControlMenu view, ScreenHelper orientation) {
        view.orientation = orientation;
    }
}
