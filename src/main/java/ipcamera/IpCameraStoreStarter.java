/*
 * Attaches the store to the app Context, which loads the saved cameras.
 */
package ipcamera;

import android.content.Context;

public final class IpCameraStoreStarter {
    public static void startStore(IpCameraStore instance, Context appContext) {
        instance.attach(appContext);
    }
}
