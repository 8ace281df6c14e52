package app.webrtc;

/**
 * Source of raw RGBA frames; set the callback to receive each frame's bytes.
 */
public interface FrameSource {
    interface FrameCallback {
        void onFrame(byte[] rgbaData);
    }

    void setFrameCallback(FrameCallback delegate);
}
