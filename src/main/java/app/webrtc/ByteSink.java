/*
 * Declares a destination that accepts a given number of bytes from an array.
 */
package app.webrtc;

public interface ByteSink {
    void write(byte[] buffer, int length);
}
