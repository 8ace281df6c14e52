/*
 * Static native entry points to an RTMP session: open, send format and sample buffers with sizes
 * and timestamps, check connection, close. No session handle is passed.
 */
package com.bravaren.manycam.output.rtmp;

import java.nio.ByteBuffer;

public class RtmpJni {
    static {
        // A load failure here throws during class initialization, so the class becomes unusable.
        System.loadLibrary("rtmpjni");
    }

    public static native int sendVideoSample(ByteBuffer buffer, int size, long timestamp);

    public static native int sendAudioSample(ByteBuffer buffer, int size, long timestamp);

    public static native int sendVideoFormat(ByteBuffer buffer, int size);

    public static native int sendAudioFormat(ByteBuffer buffer, int size);

    public static native int openSession(String server, String streamName, String publicationName);

    public static native int isConnected();

    public static native int closeSession();
}
