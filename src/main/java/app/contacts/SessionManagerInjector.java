/*
 * Static setters that write the injected connectivity, account and device fields of a
 * SessionManager directly, for use by the injection code.
 */
package app.contacts;

import network.Connectivity;

public final class SessionManagerInjector {
    public static void setConnectivity(SessionManager instance, Connectivity value) {
        instance.connectivity = value;
    }

    public static void setUserSession(SessionManager instance, AccountManager value) {
        instance.userSession = value;
    }

    public static void setDeviceInfo(SessionManager instance, DeviceInfo value) {
        instance.deviceInfo = value;
    }
}
