// Stand-in for WebRTC's org.webrtc.CapturerObserver (the media engine is not rebuilt here).
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
