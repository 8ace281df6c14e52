// Stand-in for the Facebook SDK (its login and Graph servers are not here): no login completes and
// no Graph request is answered.
package com.facebook;

import android.net.Uri;

public final class Profile {
    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** No login completes here, so there is never a current profile. */
    public static Profile getCurrentProfile() {
        return null;
    }

    /** Needs the Graph "/me" answer, and no Graph host answers here. */
    public static void fetchProfileForCurrentAccessToken() {
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height);
    }
}
