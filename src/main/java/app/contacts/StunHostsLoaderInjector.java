/*
 * Static setters, one for each @Inject field of StunHostsLoader, assigning values directly through
 * package access. They must run before the constructor subscribes to loginState.
 */
package app.contacts;

import android.content.res.Resources;

import app.webapi.WebApi;

public final class StunHostsLoaderInjector {

    public static void injectLoginState(final StunHostsLoader object,
                                        final SessionStore field) {
        object.loginState = field;
    }

    public static void injectResources(final StunHostsLoader object,
                                       final Resources field) {
        object.resources = field;
    }

    public static void injectStunHostsApi(final StunHostsLoader object,
                                          final WebApi field) {
        object.stunHostsApi = field;
    }
}
