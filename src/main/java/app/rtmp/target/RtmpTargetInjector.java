/*
 * Static helpers that pass each dependency to the matching package-private setter on
 * RtmpTargetFragment; each call sets one field, and the calls can come in any order.
 */
package app.rtmp.target;

import app.output.OutputManager;
import app.screen.ScreenHelper;

import storage.StorageRegistry;

public final class RtmpTargetInjector {

    public static void injectTargetRepository(RtmpTargetFragment instance, StorageRegistry storageRegistry) {
        instance.setTargetRepository(storageRegistry);
    }

    public static void injectStreamController(RtmpTargetFragment instance, OutputManager streamController) {
        instance.setStreamController(streamController);
    }

    public static void injectScreenHelper(RtmpTargetFragment instance, ScreenHelper screenHelper) {
        instance.setScreenHelper(screenHelper);
    }

}
