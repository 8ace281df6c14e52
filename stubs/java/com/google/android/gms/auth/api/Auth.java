// Stand-in for Google sign-in in Play services (neither Play services nor Google's servers are here):
// no account is ever signed in.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {
    /** No sign-in screen ran, so every result carries no account. */
    public static final GoogleSignInApi GoogleSignInApi = data -> new GoogleSignInResult(null);

    private Auth() {
    }
}
