// Stand-in for the Facebook SDK (Facebook's login and Graph servers are not here): a login the user
// starts completes with a new access token for the permissions asked for, with no password asked;
// Graph requests go to the base URL in the app's string resource facebook_graph_url.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    /** The login hands the application context on; Graph requests read their base URL from it. */
    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        // Before sdkInitialize this returns null, where the SDK throws
        // FacebookSdkNotInitializedException.
        return applicationContext;
    }

    /** Nothing is logged here. */
    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
