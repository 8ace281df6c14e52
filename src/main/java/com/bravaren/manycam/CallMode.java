/*
 * Names three call modes. isLive is true for both in-live modes and false for Standard.
 */
package com.bravaren.manycam;

public enum CallMode {
    Standard, CallInputInLive, CallOutputInLive;

    public boolean isLive() {
        return this == CallInputInLive || this == CallOutputInLive;
    }
}
