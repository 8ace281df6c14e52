// Stand-in for Google sign-in in Play services (neither Play services nor Google's servers are here):
// a sign-in the user starts ends with one of the device's Google accounts, with no password asked;
// silent sign-in always fails.
package com.google.android.gms.auth.api;

import android.accounts.AccountManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {
    /** The account the sign-in screen (SignInHubActivity) answered, if any. */
    public static final GoogleSignInApi GoogleSignInApi = data -> {
        String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // The display name is the email before the @, with no photo, not the account's own.
        return new GoogleSignInResult(email == null ? null : new GoogleSignInAccount(email, email.split("@")[0], null));
    };

    private Auth() {
    }
}
