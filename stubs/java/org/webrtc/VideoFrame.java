// Stand-in for WebRTC's media engine (not rebuilt here): it negotiates nothing and moves no media.
// A reference-counted frame over its buffer.
package org.webrtc;

public class VideoFrame implements RefCounted {
    public interface Buffer extends RefCounted {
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

    @Override
    public void retain() {
        buffer.retain();
    }

    @Override
    public void release() {
        buffer.release();
    }
}
