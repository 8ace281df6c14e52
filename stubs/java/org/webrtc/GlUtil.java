// Stand-in for WebRTC's org.webrtc.GlUtil (the media engine is not rebuilt here): GL error checking.
package org.webrtc;

import android.opengl.GLES20;

public class GlUtil {
    private GlUtil() {}

    public static class GlOutOfMemoryException extends GLException {
        public GlOutOfMemoryException(int error, String msg) {
            super(error, msg);
        }
    }

    public static class GLException extends RuntimeException {
        private final int error;

        public GLException(int error, String msg) {
            super(msg);
            this.error = error;
        }

        public int getError() {
            return error;
        }
    }

    /** Throws when the GL error flag is set, naming the failed step. */
    public static void checkNoGLES2Error(String msg) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw error == GLES20.GL_OUT_OF_MEMORY
                    ? new GlOutOfMemoryException(error, msg)
                    : new GLException(error, msg + ": GLES20 error: " + error);
        }
    }
}
