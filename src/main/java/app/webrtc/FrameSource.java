package app.webrtc;

/**
 * Source of raw PCM audio frames; set the callback to receive each frame's bytes.
 */
public interface FrameSource {
    interface FrameCallback {
        void onFrame(byte[] pcmData);
    }

    void setFrameCallback(FrameCallback delegate);
}
