/*
 * Loads the GlNative JNI library and declares one native call into it. glReadPixelsPBO can only
 * run after loadGlNativeLibrary has returned true; otherwise the JVM throws UnsatisfiedLinkError.
 */
package com.bravaren.manycam.gl;

import androidx.annotation.Keep;

import app.logging.LoggerFacade;

@Keep
public class GLNative {
    public static boolean loadGlNativeLibrary() {
        try {
            System.loadLibrary("GlNative");
            return true;
        } catch (Throwable throwable) {
            LoggerFacade.error(TAG, "Error during GlNative loading", throwable);
        }

        return false;
    }

    public static native void glReadPixelsPBO(int x, int y, int width, int height, int format, int type, int offset);

    private static final String TAG = GLNative.class.getSimpleName();
}
