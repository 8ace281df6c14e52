// Stand-in for WebRTC's org.webrtc.DefaultVideoDecoderFactory (libwebrtc media engine, not rebuilt;
// see maps/libraries.md §2.1). A plain stand-in: it only keeps the shared EGL context.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
