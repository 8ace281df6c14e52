// Stand-in for WebRTC's media engine (not rebuilt here): no codec and no network. Peer connections
// in this process pair up through their descriptions, and a video track's frames go to the sinks
// added on either end as they are (see PeerConnection).
// The engine's renderer draws each frame into its surface; this one draws nothing (GL is blank here)
// but runs its drawer's preparation with the frame's size, as each draw would.
package org.webrtc;

import android.view.Surface;

public class EglRenderer implements VideoSink {
    private RendererCommon.GlDrawer drawer;

    public EglRenderer(String name) {
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer,
                     boolean usePresentationTimeStamp) {
        this.drawer = drawer;
    }

    public void createEglSurface(Surface surface) {
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (drawer instanceof GlRectDrawerWithCallbacks) {
            int width = frame.getBuffer().getWidth();
            int height = frame.getBuffer().getHeight();
            ((GlRectDrawerWithCallbacks) drawer).shaderCallbacks.onPrepareShader(null, new float[16], width, height, width, height);
        }
    }

    public void release() {
    }
}
