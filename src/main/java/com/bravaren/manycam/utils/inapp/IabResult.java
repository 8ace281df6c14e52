/*
 * Immutable holder of a billing response code and its message, both fixed at construction; only
 * the message has a getter.
 */
package com.bravaren.manycam.utils.inapp;

/**
 * Result of an in-app billing operation: the billing response code and a message describing it.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
