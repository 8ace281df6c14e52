// Stand-in for WebRTC's media engine (not rebuilt here): no codec and no network. Peer connections
// in this process pair up through their descriptions, and a video track's frames go to the sinks
// added on either end as they are (see PeerConnection).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(VideoSource source) {
        source.tracks.add(this);
    }

    /** The sink gets the source's frames, on this end or, once connected, on the other. */
    public void addSink(VideoSink sink) {
        // Null and repeated sinks are added here; WebRTC throws on null and ignores repeats.
        sinks.add(sink);
    }

    void deliver(VideoFrame frame) {
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    void clearSinks() {
        sinks.clear();
    }
}
