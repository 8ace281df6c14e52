// Stand-in for Google sign-in in Play services (neither Play services nor Google's servers are here):
// no account is ever signed in.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
