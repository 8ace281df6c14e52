// Stand-in for Play services' token errors, which google-api-client-android's GoogleAccountCredential
// catches around GoogleAuthUtil.getToken.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
