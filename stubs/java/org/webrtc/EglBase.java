// Stand-in for WebRTC's org.webrtc.EglBase (the media engine is not rebuilt here). Only the members the
// app calls. The implementation (EglBase14Impl) runs over android.opengl.EGL14, which Robolectric fakes.
package org.webrtc;

import android.view.Surface;

public interface EglBase {
    /** Wraps a native EGL context so other EglBase instances can share it. */
    interface Context {
        long getNativeEglContext();
    }

    int EGL_OPENGL_ES2_BIT = 4;
    int EGL_RECORDABLE_ANDROID = 0x3142;

    int[] CONFIG_PIXEL_RGBA_BUFFER = {
            android.opengl.EGL14.EGL_RED_SIZE, 8,
            android.opengl.EGL14.EGL_GREEN_SIZE, 8,
            android.opengl.EGL14.EGL_BLUE_SIZE, 8,
            android.opengl.EGL14.EGL_ALPHA_SIZE, 8,
            android.opengl.EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            android.opengl.EGL14.EGL_SURFACE_TYPE, android.opengl.EGL14.EGL_PBUFFER_BIT,
            android.opengl.EGL14.EGL_NONE
    };

    /** Creates a context sharing with sharedContext (may be null) using the given config attributes. */
    static EglBase create(Context sharedContext, int[] configAttributes) {
        android.opengl.EGLContext shared = sharedContext instanceof EglBase14Impl.Context14
                ? ((EglBase14Impl.Context14) sharedContext).getRawContext() : null;
        return new EglBase14Impl(shared, configAttributes);
    }

    /** Creates a context sharing with the given EGL14 context. */
    static EglBase createEgl14(android.opengl.EGLContext sharedContext, int[] configAttributes) {
        return new EglBase14Impl(sharedContext, configAttributes);
    }

    void createSurface(Surface surface);

    void createDummyPbufferSurface();

    void createPbufferSurface(int width, int height);

    Context getEglBaseContext();

    boolean hasSurface();

    int surfaceWidth();

    int surfaceHeight();

    void releaseSurface();

    void release();

    void makeCurrent();

    void detachCurrent();

    void swapBuffers();

    void swapBuffers(long presentationTimeStampNs);
}
