// Stand-in for WebRTC's org.webrtc.VideoTrack (libwebrtc media engine, not rebuilt; see maps/libraries.md §2.1).
// A plain stand-in: it keeps what it is given and starts no media engine, network or native code.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;

    public VideoTrack(String id) {
        this(id, null);
    }

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        if (source != null) {
            source.addSink(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        if (source != null) {
            source.removeSink(sink);
        }
    }
}
