package app.contacts;

import app.notification.SessionProvider;
import app.webapi.WebApiClient;

/**
 * Fills the package-visible fields of JsonFetcher. Both must be set before fetch.
 */
public final class JsonFetcherInjector {

    public static void injectConnection(JsonFetcher instance,
                                        SessionProvider dependency) {
        instance.connection = dependency;
    }

    public static void injectApi(JsonFetcher instance,
                                 WebApiClient dependency) {
        instance.api = dependency;
    }
}
