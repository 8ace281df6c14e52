// Stand-in for Google sign-in in Play services (neither Play services nor Google's servers are here):
// a sign-in the user starts ends with one of the device's Google accounts, with no password asked;
// silent sign-in always fails.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
