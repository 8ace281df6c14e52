/*
 * Public static pass-throughs to the dialog's package-private @Inject setters, for supplying
 * storage and the screen helper directly.
 */
package com.bravaren.manycam.ui.activity.start;

import app.screen.ScreenHelper;
import storage.StorageRegistry;

public final class SelectBroadcastTargetDialogHelper {

    public static void setStorage(SelectBroadcastTargetDialog host, StorageRegistry storage) {
        host.setStorage(storage);
    }

    public static void setScreenHelper(SelectBroadcastTargetDialog host, ScreenHelper screenHelper) {
        host.setScreenHelper(screenHelper);
    }
}
