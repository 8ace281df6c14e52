// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google sign-in needs Play services
// and Google's servers, not available here; see maps/libraries.md §2.3). A plain stand-in: no
// account is ever signed in silently; a test may script a sign-in result through the intent extra
// GoogleSignInApi.EXTRA_ACCOUNT_EMAIL.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(Collections.singleton(new Scope("openid")), false);

    private final Set<Scope> scopes;
    private final boolean emailRequested;

    private GoogleSignInOptions(Set<Scope> scopes, boolean emailRequested) {
        this.scopes = Collections.unmodifiableSet(scopes);
        this.emailRequested = emailRequested;
    }

    public Set<Scope> getScopes() {
        return scopes;
    }

    public boolean isEmailRequested() {
        return emailRequested;
    }

    public static final class Builder {
        private final Set<Scope> scopes;
        private boolean emailRequested;

        public Builder(GoogleSignInOptions options) {
            scopes = new HashSet<>(options.scopes);
            emailRequested = options.emailRequested;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, emailRequested);
        }
    }
}
