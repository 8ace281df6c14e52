/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.bravaren.manycam.remote.webapi;

public class NotConnectedException extends RuntimeException {
    public NotConnectedException(String message) {
        super(message);
    }
}
