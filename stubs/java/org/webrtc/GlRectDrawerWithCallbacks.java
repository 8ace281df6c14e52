// Stand-in for WebRTC's media engine (not rebuilt here): it negotiates nothing and moves no media.
// The app's WebRTC fork's drawer, which calls back before each draw; nothing is drawn here.
package org.webrtc;

public class GlRectDrawerWithCallbacks implements RendererCommon.GlDrawer {
    /** Called before each draw with the shader in use, the texture matrix and the sizes. */
    public interface ShaderCallbacks {
        void onPrepareShader(GlShader shader, float[] texMatrix, int frameWidth, int frameHeight,
                             int viewportWidth, int viewportHeight);
    }

    public GlRectDrawerWithCallbacks(ShaderCallbacks shaderCallbacks) {
    }
}
