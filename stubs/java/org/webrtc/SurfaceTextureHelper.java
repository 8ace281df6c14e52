// Stand-in for WebRTC's org.webrtc.SurfaceTextureHelper (the media engine is not rebuilt here). The app
// only names the type (VideoCapturer.initialize receives null for it); camera capture through it is
// not part of the stand-in.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}
}
