// Stand-in for the Facebook SDK (its login and Graph servers are not here): no login completes and
// no Graph request is answered.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.callback = callback;
    }

    /** No Graph host answers here: the callback hears a connection failure on the main thread. */
    public void executeAsync() {
        GraphResponse response = new GraphResponse(null, new FacebookRequestError(
                FacebookRequestError.INVALID_ERROR_CODE, "Graph API host is not available"));
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
        }
    }
}
