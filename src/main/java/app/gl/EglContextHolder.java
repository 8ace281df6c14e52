/*
 * Sets up a standalone EGL display, an OpenGL ES 2 context and a small pbuffer surface in the
 * constructor and makes them current on the calling thread. This lets GL queries such as
 * hasHighpFloat run without a window. release undoes the setup in reverse order: it unbinds,
 * destroys the surface and the context, then terminates the display. A failure during setup is
 * only logged, by name through errorName, and no exception is thrown.
 */
package app.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import app.logging.LoggerFacade;

public class EglContextHolder {
    EGLDisplay display;
    EGLContext context;
    EGLConfig config;
    EGLSurface surface;

    public EglContextHolder() {
        this.init();
    }

    /**
     * Returns the first config that passes every attribute check in the loop, or null when no
     * config does.
     */
    private static EGLConfig chooseConfig(EGLDisplay display) {
        // The array starts as a capacity of 180. After the second eglGetConfigs call it holds the
        // number of configs EGL actually wrote, and that number bounds the loop below.
        int[] numConfigs = {180};
        int numConfigsCount = numConfigs[0];
        EGLConfig[] configs = new EGLConfig[numConfigsCount];
        EGL14.eglGetConfigs(display, configs, 0, 0, numConfigs, 0);
        EGL14.eglGetConfigs(display, configs, 0, numConfigsCount, numConfigs, 0);
        int[] val = new int[1];
        int[] r = new int[1];
        int[] re = new int[1];
        int[] be = new int[1];
        int[] g = new int[1];
        int[] a = new int[1];
        int[] s = new int[1];
        int[] d = new int[1];
        for (int i = 0; i < numConfigs[0]; ++i) {
            EGL14.eglGetConfigAttrib(display, configs[i], 12339, val, 0);
            EGL14.eglGetConfigAttrib(display, configs[i], 12352, r, 0);
            EGL14.eglGetConfigAttrib(display, configs[i], 12324, re, 0);
            EGL14.eglGetConfigAttrib(display, configs[i], 12322, be, 0);
            EGL14.eglGetConfigAttrib(display, configs[i], 12323, g, 0);
            EGL14.eglGetConfigAttrib(display, configs[i], 12321, a, 0);
            EGL14.eglGetConfigAttrib(display, configs[i], 12320, s, 0);
            EGL14.eglGetConfigAttrib(display, configs[i], 12325, d, 0);
            // A config is accepted when both bits of 5 are set in val, bit 4 is set in r, and re,
            // g, be and a are each at least 8.
            if ((val[0] & 5) == 5 && ((r[0] & 4) != 0) && re[0] >= 8 && g[0] >= 8 && be[0] >= 8 && a[0] >= 8) {
                return configs[i];
            }
        }
        return null;
    }

    /**
     * Maps EGL error codes to their names for log messages; any unknown code gives "DEFAULT".
     */
    public static String errorName(int errorCode) {
        switch (errorCode) {
            case 12288:
                return "EGL_SUCCESS";
            case 12289:
                return "EGL_NOT_INITIALIZED";
            case 12290:
                return "EGL_BAD_ACCESS";
            case 12291:
                return "EGL_BAD_ALLOC";
            case 12292:
                return "EGL_BAD_ATTRIBUTE";
            case 12293:
                return "EGL_BAD_CONFIG";
            case 12294:
                return "EGL_BAD_CONTEXT";
            case 12295:
                return "EGL_BAD_CURRENT_SURFACE";
            case 12296:
                return "EGL_BAD_DISPLAY";
            case 12297:
                return "EGL_BAD_MATCH";
            case 12298:
                return "EGL_BAD_NATIVE_PIXMAP";
            case 12299:
                return "EGL_BAD_NATIVE_WINDOW";
            case 12300:
                return "EGL_BAD_PARAMETER";
            case 12301:
                return "EGL_BAD_SURFACE";
            default:
                return "DEFAULT";
        }
    }

    private void init() {
        int[] minor = new int[1];
        int[] major = new int[1];
        // 128x128 pbuffer surface
        int[] surfaceAttribs = {12375, 128, 12374, 128, 12344};
        // OpenGL ES 2 context
        int[] contextAttribs = {12440, 2, 12344};
        EGL14.eglInitialize(display = EGL14.eglGetDisplay(0), major, 0, minor, 0);
        config = chooseConfig(display);
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        EGLSurface pbuffer = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0);
        surface = pbuffer;
        EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context);
        // Only the error state after eglMakeCurrent is checked. On failure the holder is still
        // constructed and the error is just logged.
        int error = EGL14.eglGetError();
        if (error != 12288) {
            LoggerFacade.error("OpenGlVersionChecker", String.format("OpenGL can not create context: %s", errorName(error)));
        }
    }

    /**
     * The context is unbound first, so the surface and the context are no longer current when they
     * are destroyed.
     */
    public void release() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        surface = null;
        EGL14.eglDestroyContext(display, context);
        context = null;
        EGL14.eglTerminate(display);
        display = null;
    }

    /**
     * Needs the context from init to be current on this thread. A precision of zero written into
     * val makes the result false.
     */
    public boolean hasHighpFloat() {
        int[] range = new int[2];
        int[] val = new int[1];
        GLES20.glGetShaderPrecisionFormat(35632, 36338, range, 0, val, 0);
        return val[0] != 0;
    }
}
