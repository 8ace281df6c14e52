// Stand-in for Google sign-in in Play services (neither Play services nor Google's servers are here):
// a sign-in the user starts ends with one of the device's Google accounts, with no password asked;
// silent sign-in always fails.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            return this;
        }

        /**
         * Requested email and scopes are dropped; every options object is the same.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
