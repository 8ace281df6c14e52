/*
 * Bundles the EGL context and the hardware flag into one immutable value, set at construction;
 * this class gives no getters for either.
 */
package app.webrtc;

import org.webrtc.EglBase;

/**
 * The app's shared EGL context as the video encoder factory takes it, with whether H.264 may be
 * encoded in hardware.
 */
public final class EglSharedContext {
    private final EglBase.Context context;
    private final boolean hwAcceleration;

    public EglSharedContext(EglBase.Context context, boolean hwAcceleration) {
        this.context = context;
        this.hwAcceleration = hwAcceleration;
    }
}
