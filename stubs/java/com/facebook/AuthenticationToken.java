// Stand-in for the Facebook Android SDK's com.facebook.AuthenticationToken (facebook-core/-login 16.x; login and
// Graph need Facebook's servers, not available here; see maps/libraries.md §2.2). Real member names.
// A plain stand-in: no login screen opens and no Graph host answers.
package com.facebook;

public final class AuthenticationToken {
    private final String token;
    private final String expectedNonce;

    public AuthenticationToken(String token, String expectedNonce) {
        this.token = token;
        this.expectedNonce = expectedNonce;
    }

    public String getToken() {
        return token;
    }

    public String getExpectedNonce() {
        return expectedNonce;
    }
}
