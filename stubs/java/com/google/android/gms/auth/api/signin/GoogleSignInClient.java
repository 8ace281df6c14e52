// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient (Google sign-in needs Play services
// and Google's servers, not available here; see maps/libraries.md §2.3). A plain stand-in: no
// account is ever signed in silently; a test may script a sign-in result through the intent extra
// GoogleSignInApi.EXTRA_ACCOUNT_EMAIL.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    /** GoogleSignInStatusCodes.SIGN_IN_REQUIRED */
    private static final int SIGN_IN_REQUIRED = 4;

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.getPackageName());
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        // No Play services here, so there is never a signed-in account to restore.
        return Task.forException(new ApiException(SIGN_IN_REQUIRED, "Sign in required"));
    }

    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
