// Stand-in for WebRTC's EglBase, the project's EGL helper: it does the real work over
// android.opengl.EGL14 (see EglBase14Impl), which Robolectric fakes.
package org.webrtc;

import android.view.Surface;

public interface EglBase {
    /** Wraps an EGL context so other EglBase instances can share it. */
    interface Context {
    }

    int EGL_OPENGL_ES2_BIT = 4;

    int[] CONFIG_PIXEL_RGBA_BUFFER = {
            android.opengl.EGL14.EGL_RED_SIZE, 8,
            android.opengl.EGL14.EGL_GREEN_SIZE, 8,
            android.opengl.EGL14.EGL_BLUE_SIZE, 8,
            android.opengl.EGL14.EGL_ALPHA_SIZE, 8,
            android.opengl.EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            android.opengl.EGL14.EGL_SURFACE_TYPE, android.opengl.EGL14.EGL_PBUFFER_BIT,
            android.opengl.EGL14.EGL_NONE
    };

    int EGL_RECORDABLE_ANDROID = 0x3142;

    int[] CONFIG_RECORDABLE = {
            android.opengl.EGL14.EGL_RED_SIZE, 8,
            android.opengl.EGL14.EGL_GREEN_SIZE, 8,
            android.opengl.EGL14.EGL_BLUE_SIZE, 8,
            android.opengl.EGL14.EGL_ALPHA_SIZE, 8,
            android.opengl.EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL_RECORDABLE_ANDROID, 1,
            android.opengl.EGL14.EGL_NONE
    };

    /** Creates a context sharing with sharedContext (may be null) using the given config attributes. */
    static EglBase create(Context sharedContext, int[] configAttributes) {
        // A context other than Context14 gives a context that shares with nothing here; WebRTC
        // would instead build an EGL10 base sharing with an EglBase10 context.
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

    Context getEglBaseContext();

    void releaseSurface();

    void release();

    void makeCurrent();

    void swapBuffers(long presentationTimeStampNs);
}
