// Stand-in for the Facebook Android SDK's com.facebook.FacebookRequestError (facebook-core/-login 16.x; login and
// Graph need Facebook's servers, not available here; see maps/libraries.md §2.2). Real member names.
// A plain stand-in: no login screen opens and no Graph host answers.
package com.facebook;

public final class FacebookRequestError {
    public static final int INVALID_ERROR_CODE = -1;

    private final int errorCode;
    private final String errorMessage;
    private final FacebookException exception;

    public FacebookRequestError(int errorCode, String errorMessage, FacebookException exception) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.exception = exception != null ? exception : new FacebookException(errorMessage);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage != null ? errorMessage : exception.getLocalizedMessage();
    }

    public FacebookException getException() {
        return exception;
    }
}
