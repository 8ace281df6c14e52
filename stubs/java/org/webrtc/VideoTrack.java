// Stand-in for WebRTC's media engine (not rebuilt here): it negotiates nothing and moves no media.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack() {
    }

    /** No video moves here, so the sink is never called. */
    public void addSink(VideoSink sink) {
    }
}
