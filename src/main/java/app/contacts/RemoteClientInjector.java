/*
 * Static setters, one for each @Inject field of RemoteClient, assigning values directly through
 * package access. They must run before the RemoteClient constructor reads those fields.
 */
package app.contacts;

import android.content.res.Resources;

import network.Connectivity;

public final class RemoteClientInjector {

    public static void injectLoginState(final RemoteClient object,
                                        final SessionStore field) {
        object.loginState = field;
    }

    public static void injectConnectivity(final RemoteClient object,
                                          final Connectivity field) {
        object.connectivity = field;
    }

    public static void injectResources(final RemoteClient object,
                                       final Resources field) {
        object.resources = field;
    }
}
