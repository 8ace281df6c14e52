// Stand-in for GoogleAuthUtil of Play services (no Google token server is here): the OAuth token
// that google-api-client-android's GoogleAccountCredential asks for is made from the name of the
// device account it was given; nothing checks a password or the scope.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** GoogleAccountCredential passes a null name when the account is not on the device. */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("BadUsername");
        }
        return "stand-in." + accountName;
    }

    /**
     * Does nothing here; Play services drops the token from its cache.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
