// Stand-in for WebRTC's GL error check: it reads the GL error flag for real (the media engine
// itself is not rebuilt here).
package org.webrtc;

import android.opengl.GLES20;

public class GlUtil {
    private GlUtil() {}

    /** Throws when the GL error flag is set, naming the failed step. */
    public static void checkNoGLES2Error(String msg) {
        int error = GLES20.glGetError();
        // Every error throws a plain RuntimeException here; WebRTC throws GlOutOfMemoryException
        // for GL_OUT_OF_MEMORY.
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(msg + ": GLES20 error: " + error);
        }
    }
}
