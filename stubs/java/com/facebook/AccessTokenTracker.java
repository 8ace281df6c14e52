// Stand-in for the Facebook SDK (Facebook's login and Graph servers are not here): a login the user
// starts completes with a new access token for the permissions asked for, with no password asked;
// Graph requests go to the base URL in the app's string resource facebook_graph_url.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Trackers hear each change of the current token, on the thread that made it. */
public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> TRACKING = new CopyOnWriteArrayList<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    /**
     * Unlike the SDK's tracker, which starts on construction, this one hears nothing until
     * startTracking is called.
     */
    public void startTracking() {
        TRACKING.add(this);
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }

    static void notifyTrackers(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : TRACKING) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
