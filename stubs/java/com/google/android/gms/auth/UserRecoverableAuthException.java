// Stand-in for Play services' token errors, which google-api-client-android's GoogleAccountCredential
// catches around GoogleAuthUtil.getToken (the stand-in GoogleAuthUtil never throws this one).
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
