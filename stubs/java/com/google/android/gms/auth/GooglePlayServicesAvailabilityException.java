// Stand-in for Play services' token errors, which google-api-client-android's GoogleAccountCredential
// catches around GoogleAuthUtil.getToken (the stand-in GoogleAuthUtil never throws this one).
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
