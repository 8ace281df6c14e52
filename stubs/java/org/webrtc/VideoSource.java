// Stand-in for WebRTC's media engine (not rebuilt here): no codec and no network. Peer connections
// in this process pair up through their descriptions, and a video track's frames go to the sinks
// added on either end as they are (see PeerConnection).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
    /** The tracks made of this source; no engine encodes here, each captured frame goes to them. */
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        // Start and stop are ignored here; WebRTC's observer passes them on as the native source's
        // state.
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }
    };

    public VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
