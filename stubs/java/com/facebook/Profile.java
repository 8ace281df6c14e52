// Stand-in for the Facebook SDK (Facebook's login and Graph servers are not here): a login the user
// starts completes with a new access token for the permissions asked for, with no password asked;
// Graph requests go to the base URL in the app's string resource facebook_graph_url.
package com.facebook;

import android.net.Uri;

public final class Profile {
    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The profile is not fetched here, so there is never a current profile. */
    public static Profile getCurrentProfile() {
        return null;
    }

    /** Not fetched: the login stand-in keeps no profile (name, picture) of its user. */
    public static void fetchProfileForCurrentAccessToken() {
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height);
    }
}
