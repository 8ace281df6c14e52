/*
 * Exception that carries an IabResult. The constructors taking a response code and message wrap
 * them in a new IabResult, and the exception message always comes from that result's getMessage.
 */
package com.bravaren.manycam.utils.inapp;

public class IabException extends Exception {

    IabResult result;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() {
        return result;
    }
}
