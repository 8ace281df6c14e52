// Stand-in for WebRTC's media engine (not rebuilt here): it negotiates nothing and moves no media.
package org.webrtc;

public interface RefCounted {
    void retain();

    void release();
}
