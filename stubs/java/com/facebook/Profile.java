// Stand-in for the Facebook Android SDK's com.facebook.Profile (facebook-core/-login 16.x; login and
// Graph need Facebook's servers, not available here; see maps/libraries.md §2.2). Real member names.
// A plain stand-in: no login screen opens and no Graph host answers.
package com.facebook;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class Profile {
    private static Profile currentProfile;
    private static final List<ProfileTracker> trackers = new ArrayList<>();

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old;
        List<ProfileTracker> listeners;
        synchronized (Profile.class) {
            old = currentProfile;
            currentProfile = profile;
            listeners = new ArrayList<>(trackers);
        }
        if (old == profile) {
            return;
        }
        for (ProfileTracker tracker : listeners) {
            tracker.onCurrentProfileChanged(old, profile);
        }
    }

    /** Needs the Graph "/me" answer, and no Graph host answers here: the profile is left as is. */
    public static void fetchProfileForCurrentAccessToken() {
        if (AccessToken.getCurrentAccessToken() == null) {
            setCurrentProfile(null);
        }
    }

    static synchronized void addTracker(ProfileTracker tracker) {
        trackers.add(tracker);
    }

    static synchronized void removeTracker(ProfileTracker tracker) {
        trackers.remove(tracker);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height);
    }
}
