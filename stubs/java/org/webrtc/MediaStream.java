// Stand-in for WebRTC's media engine (not rebuilt here): it negotiates nothing and moves no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    /**
     * Only video tracks are listed here; WebRTC's stream also lists audio tracks.
     */
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
