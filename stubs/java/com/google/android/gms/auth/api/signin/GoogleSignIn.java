// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn (Google sign-in needs Play services
// and Google's servers, not available here; see maps/libraries.md §2.3). A plain stand-in: no
// account is ever signed in silently; a test may script a sign-in result through the intent extra
// GoogleSignInApi.EXTRA_ACCOUNT_EMAIL.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }
}
