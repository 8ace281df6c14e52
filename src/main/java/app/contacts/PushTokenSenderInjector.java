/*
 * Static setters, one for each @Inject field of PushTokenSender, and each assigns its value
 * directly. This works because those fields are package-private and this class is in the same
 * package. All five must run before the PushTokenSender constructor subscribes to the injected
 * sources, or that constructor fails on a null field.
 */
package app.contacts;

import app.notification.FcmMessageHandler;
import app.session.AppSettings;
import app.webapi.WebApi;

import network.Connectivity;

public final class PushTokenSenderInjector {

    public static void injectLoginState(final PushTokenSender object,
                                        final SessionStore field) {
        object.loginState = field;
    }

    public static void injectAppSettings(final PushTokenSender object,
                                        final AppSettings field) {
        object.appSettings = field;
    }

    public static void injectConnectivity(final PushTokenSender object,
                                        final Connectivity field) {
        object.connectivity = field;
    }

    public static void injectTokenProvider(final PushTokenSender object,
                                        final FcmMessageHandler field) {
        object.tokenProvider = field;
    }

    public static void injectPushApi(final PushTokenSender object,
                                        final WebApi field) {
        object.pushApi = field;
    }
}
