/*
 * Instance methods bind to the native ndijni library to set formats, connect by name, send video
 * and audio frames and disconnect.
 */
package com.bravaren.manycam.jni;

import app.logging.LoggerFacade;

public class Ndi {
    static {
        try {
            // A load failure is only logged, so the class still loads and later native calls throw
            // UnsatisfiedLinkError.
            System.loadLibrary("ndijni");
        } catch (Throwable e) {
            LoggerFacade.error("Ndi", e);
        }
    }

    public native int setOutputVideoFormat(int width, int height);
    public native int setOutputAudioFormat(int sampleRate, int channelCount, int bitsPerSample);
    public native int connect(String name);
    public native int sendVideoFrame(byte[] frame, long duration);
    public native int sendAudioFrame(short[] frame, long duration);
    public native int disconnect();
}
