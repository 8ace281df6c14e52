// Stand-in for the Facebook SDK (its login and Graph servers are not here): no login completes and
// no Graph request is answered.
package com.facebook;

/** The current token never changes here, so a tracker is never called. */
public abstract class AccessTokenTracker {
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
    }
}
