// Stand-in for Google Play services' com.google.android.gms.auth.api.Auth (Google sign-in needs Play services
// and Google's servers, not available here; see maps/libraries.md §2.3). A plain stand-in: no
// account is ever signed in silently; a test may script a sign-in result through the intent extra
// GoogleSignInApi.EXTRA_ACCOUNT_EMAIL.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.StandInAccounts;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = data -> {
        if (data == null) {
            return null;
        }
        String email = data.getStringExtra(com.google.android.gms.auth.api.signin.GoogleSignInApi.EXTRA_ACCOUNT_EMAIL);
        return new GoogleSignInResult(email != null ? StandInAccounts.account(email) : null);
    };

    private Auth() {
    }
}
