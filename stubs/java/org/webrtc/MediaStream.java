// Stand-in for WebRTC's org.webrtc.MediaStream (libwebrtc media engine, not rebuilt; see maps/libraries.md §2.1).
// A plain stand-in: it keeps what it is given and starts no media engine, network or native code.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;

    public MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
