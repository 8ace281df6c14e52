/*
 * Static setter assigning SocketConnection's injected connectApi field directly through package
 * access.
 */
package app.contacts;

import app.webapi.ConnectApi;

public final class SocketConnectionInjector {

    public static void injectConnectApi(final SocketConnection object,
                                        final ConnectApi field) {
        object.connectApi = field;
    }
}
