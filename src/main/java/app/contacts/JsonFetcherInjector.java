/*
 * Static setters that assign the web API and the message handler fields of a JsonFetcher, which it
 * uses in fetch.
 */
package app.contacts;

import app.notification.FcmMessageHandler;
import app.webapi.WebApi;

public final class JsonFetcherInjector {

    public static void injectConnection(JsonFetcher instance,
                                        FcmMessageHandler dependency) {
        instance.connection = dependency;
    }

    public static void injectApi(JsonFetcher instance,
                                 WebApi dependency) {
        instance.api = dependency;
    }
}
