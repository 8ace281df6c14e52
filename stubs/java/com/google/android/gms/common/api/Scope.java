// Stand-in for Google Play services' com.google.android.gms.common.api.Scope (Google sign-in needs Play services
// and Google's servers, not available here; see maps/libraries.md §2.3). A plain stand-in: no
// account is ever signed in silently; a test may script a sign-in result through the intent extra
// GoogleSignInApi.EXTRA_ACCOUNT_EMAIL.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        if (scopeUri == null || scopeUri.trim().isEmpty()) {
            throw new IllegalArgumentException("scopeUri must not be null or empty");
        }
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Scope && scopeUri.equals(((Scope) o).scopeUri));
    }

    @Override
    public int hashCode() {
        return scopeUri.hashCode();
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
