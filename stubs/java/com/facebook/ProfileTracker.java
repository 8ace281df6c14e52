// Stand-in for the Facebook Android SDK's com.facebook.ProfileTracker (facebook-core/-login 16.x; login and
// Graph need Facebook's servers, not available here; see maps/libraries.md §2.2). Real member names.
// A plain stand-in: no login screen opens and no Graph host answers.
package com.facebook;

public abstract class ProfileTracker {
    private boolean tracking;

    public ProfileTracker() {
        startTracking();
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (tracking) {
            return;
        }
        Profile.addTracker(this);
        tracking = true;
    }

    public void stopTracking() {
        if (!tracking) {
            return;
        }
        Profile.removeTracker(this);
        tracking = false;
    }

    public boolean isTracking() {
        return tracking;
    }
}
