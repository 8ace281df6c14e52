// Stand-in for WebRTC's media engine (not rebuilt here): it negotiates nothing and moves no media.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
