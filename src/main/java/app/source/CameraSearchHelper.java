/*
 * Exposes the package-private startSearch by delegating to it.
 */
package app.source;

import android.content.Context;

public final class CameraSearchHelper {

    public static void startCameraSearch(CameraIdSelector selector, Context context) {
        selector.startSearch(context);
    }
}
