package com.bravaren.manycam.jni;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the NDI sender library "ndijni" behind Ndi, which is not served (Robolectric makes
 * its loading and native methods no-ops): a plain Robolectric shadow. NDI receivers on the network
 * are not rebuilt; a sender keeps the name it connects under and counts the frames it is handed, and
 * the connected senders are listed as a receiver would find them.
 */
@Implements(value = Ndi.class, isInAndroidSdk = false)
public class ShadowNdi {
    private static final List<ShadowNdi> senders = new ArrayList<>();

    private volatile String name;
    private volatile int videoFrames;
    private volatile int audioFrames;

    @Implementation
    protected int connect(String name) {
        this.name = name;
        synchronized (senders) {
            senders.add(this);
        }
        return 0;
    }

    @Implementation
    protected int sendVideoFrame(byte[] frame, long duration) {
        videoFrames++;
        return 0;
    }

    @Implementation
    protected int sendAudioFrame(short[] frame, long duration) {
        audioFrames++;
        return 0;
    }

    @Implementation
    protected int disconnect() {
        synchronized (senders) {
            senders.remove(this);
        }
        return 0;
    }

    /** The senders connected now. */
    public static List<ShadowNdi> getSenders() {
        synchronized (senders) {
            return new ArrayList<>(senders);
        }
    }

    public String getName() {
        return name;
    }

    public int getVideoFrameCount() {
        return videoFrames;
    }

    public int getAudioFrameCount() {
        return audioFrames;
    }

    @Resetter
    public static void reset() {
        synchronized (senders) {
            senders.clear();
        }
    }
}
