/*
 * Sets the context and device info fields of a RemoteConnector directly, for callers that supply
 * them without the injector.
 */
package app.webrtc;

import android.content.Context;

import java.lang.ref.WeakReference;

import app.contacts.DeviceInfo;

public final class ConnectorInjector {
    public static void injectContext(RemoteConnector connector, WeakReference<Context> context) {
        connector.context = context;
    }

    public static void injectDeviceInfo(RemoteConnector connector, DeviceInfo deviceInfo) {
        connector.deviceInfo = deviceInfo;
    }
}
