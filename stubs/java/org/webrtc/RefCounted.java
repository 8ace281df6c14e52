// Stand-in for WebRTC's org.webrtc.RefCounted (the media engine is not rebuilt here).
package org.webrtc;

public interface RefCounted {
    void retain();

    void release();
}
