// Stand-in for Google sign-in in Play services (neither Play services nor Google's servers are here):
// a sign-in the user starts ends with one of the device's Google accounts, with no password asked;
// silent sign-in always fails.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    /** GoogleSignInStatusCodes.SIGN_IN_REQUIRED */
    private static final int SIGN_IN_REQUIRED = 4;

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setClass(context, SignInHubActivity.class);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        // No Play services here, so there is never a signed-in account to restore.
        return Task.forException(new ApiException(SIGN_IN_REQUIRED, "Sign in required"));
    }

    public Task<Void> signOut() {
        // Nothing is signed out, as no sign-in is kept here.
        return Task.forResult(null);
    }
}
