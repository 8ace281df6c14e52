// Stand-in for WebRTC's org.webrtc.VideoSink (the media engine is not rebuilt here).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
