// Stand-in for the Facebook Android SDK's com.facebook.AccessTokenTracker (facebook-core/-login 16.x; login and
// Graph need Facebook's servers, not available here; see maps/libraries.md §2.2). Real member names.
// A plain stand-in: no login screen opens and no Graph host answers.
package com.facebook;

public abstract class AccessTokenTracker {
    private boolean tracking;

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        if (tracking) {
            return;
        }
        AccessToken.addTracker(this);
        tracking = true;
    }

    public void stopTracking() {
        if (!tracking) {
            return;
        }
        AccessToken.removeTracker(this);
        tracking = false;
    }

    public boolean isTracking() {
        return tracking;
    }
}
