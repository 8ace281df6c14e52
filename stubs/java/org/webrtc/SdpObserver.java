// Stand-in for WebRTC's media engine (not rebuilt here): it negotiates nothing and moves no media.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
