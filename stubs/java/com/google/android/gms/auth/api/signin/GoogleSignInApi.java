// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi (Google sign-in needs Play services
// and Google's servers, not available here; see maps/libraries.md §2.3). A plain stand-in: no
// account is ever signed in silently; a test may script a sign-in result through the intent extra
// GoogleSignInApi.EXTRA_ACCOUNT_EMAIL.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
    /** The stand-in's sign-in result: the signed-in account's e-mail, set by a test. */
    String EXTRA_ACCOUNT_EMAIL = "googleSignInAccountEmail";

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
