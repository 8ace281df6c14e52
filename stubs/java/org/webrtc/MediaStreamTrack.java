// Stand-in for WebRTC's org.webrtc.MediaStreamTrack (libwebrtc media engine, not rebuilt; see maps/libraries.md §2.1).
// A plain stand-in: it keeps what it is given and starts no media engine, network or native code.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
    }
}
