// Stand-in for WebRTC's media engine (not rebuilt here): no codec and no network. Peer connections
// in this process pair up through their descriptions, and a video track's frames go to the sinks
// added on either end as they are (see PeerConnection).
// A reference-counted frame over its buffer.
package org.webrtc;

public class VideoFrame implements RefCounted {
    /**
     * Only width and height here; WebRTC's Buffer also declares toI420 and cropAndScale.
     */
    public interface Buffer extends RefCounted {
        int getWidth();

        int getHeight();
    }

    public interface TextureBuffer extends Buffer {
        enum Type {
            OES,
            RGB
        }
    }

    private final Buffer buffer;

    /** The rotation and the timestamp are not kept: no engine reads them here. */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    @Override
    public void retain() {
        buffer.retain();
    }

    @Override
    public void release() {
        buffer.release();
    }
}
