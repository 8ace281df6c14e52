// Stand-in for WebRTC's media engine (not rebuilt here): it negotiates nothing and moves no media.
// The engine's renderer draws the remote video it decodes; none comes here, so this one draws nothing.
package org.webrtc;

import android.view.Surface;

public class EglRenderer implements VideoSink {
    public EglRenderer(String name) {
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer,
                     boolean usePresentationTimeStamp) {
    }

    public void createEglSurface(Surface surface) {
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }

    public void release() {
    }
}
