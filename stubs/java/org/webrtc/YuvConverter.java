// Stand-in for WebRTC's org.webrtc.YuvConverter (the media engine is not rebuilt here). The app only
// constructs one to hand to TextureBufferImpl; the texture-to-I420 conversion the engine would ask of it
// is engine work and is not rebuilt.
package org.webrtc;

public class YuvConverter {
    public YuvConverter() {}
}
