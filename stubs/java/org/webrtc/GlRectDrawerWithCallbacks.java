// Stand-in for WebRTC's media engine (not rebuilt here): no codec and no network. Peer connections
// in this process pair up through their descriptions, and a video track's frames go to the sinks
// added on either end as they are (see PeerConnection).
// The app's WebRTC fork's drawer, which calls back before each draw (EglRenderer calls it).
package org.webrtc;

public class GlRectDrawerWithCallbacks implements RendererCommon.GlDrawer {
    /** Called before each draw with the shader in use, the texture matrix and the sizes. */
    public interface ShaderCallbacks {
        void onPrepareShader(GlShader shader, float[] texMatrix, int frameWidth, int frameHeight,
                             int viewportWidth, int viewportHeight);
    }

    final ShaderCallbacks shaderCallbacks;

    public GlRectDrawerWithCallbacks(ShaderCallbacks shaderCallbacks) {
        this.shaderCallbacks = shaderCallbacks;
    }
}
