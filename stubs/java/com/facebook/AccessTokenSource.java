// Stand-in for the Facebook Android SDK's com.facebook.AccessTokenSource (facebook-core/-login 16.x; login and
// Graph need Facebook's servers, not available here; see maps/libraries.md §2.2). Real member names.
// A plain stand-in: no login screen opens and no Graph host answers.
package com.facebook;

public enum AccessTokenSource {
    NONE,
    FACEBOOK_APPLICATION_WEB,
    FACEBOOK_APPLICATION_NATIVE,
    FACEBOOK_APPLICATION_SERVICE,
    WEB_VIEW,
    CHROME_CUSTOM_TAB,
    TEST_USER,
    CLIENT_TOKEN,
    DEVICE_AUTH
}
