/*
 * Static setters that write each of the six injected fields of a DeviceRepository, namely session
 * store, connectivity, resources, preferences, device info and web API. They sit in the same
 * package because those fields are package-visible. The repository reads every one of them in its
 * constructor, so all must be set before it runs.
 */
package app.contacts;

import android.content.SharedPreferences;
import android.content.res.Resources;

import network.Connectivity;
import app.webapi.WebApi;

public final class DeviceRepositoryInjector {

    public static void injectLoginState(DeviceRepository instance,
                                        SessionStore dependency) {
        instance.loginState = dependency;
    }

    public static void injectConnectivity(DeviceRepository instance,
                                          Connectivity dependency) {
        instance.connectivity = dependency;
    }

    public static void injectResources(DeviceRepository instance,
                                       Resources dependency) {
        instance.resources = dependency;
    }

    public static void injectPreferences(DeviceRepository instance,
                                         SharedPreferences dependency) {
        instance.prefs = dependency;
    }

    public static void injectIdentity(DeviceRepository instance,
                                      DeviceInfo dependency) {
        instance.identity = dependency;
    }

    public static void injectApi(DeviceRepository instance,
                                 WebApi dependency) {
        // The API is used only when a reload subscribes, not during construction.
        instance.api = dependency;
    }
}
