/*
 * Keeps the EglSharedContext given at construction as its only state.
 */
package app.webrtc;

import org.webrtc.VideoEncoderFactory;

/**
 * The video encoders a peer connection factory offers, over the app's shared EGL context.
 */
public final class VideoEncoderFactoryAdapter implements VideoEncoderFactory {
    /**
     * Final, so the context cannot change after construction.
     */
    private final EglSharedContext eglContext;

    public VideoEncoderFactoryAdapter(EglSharedContext eglContext) {
        this.eglContext = eglContext;
    }
}
