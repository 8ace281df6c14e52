/*
 * Maps EGL window surfaces to their Surface so that each swap with a presentation time set reaches
 * the encoder behind it.
 */
package host.media;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

/**
 * Robolectric's EGL14 (every surface it makes is alike, so they are told apart by identity), with
 * what the platform does for a window surface on a video encoder's input surface: each swap hands
 * the encoder a frame (see {@link ShadowRenderingMediaCodec}) with the time eglPresentationTimeANDROID
 * set for the surface (see {@link ShadowPresentationTimeEGLExt}). No pixels move.
 */
@Implements(EGL14.class)
public class ShadowEncoderEGL14 extends ShadowEGL14 {
    private static final Map<EGLSurface, Surface> windows = Collections.synchronizedMap(new IdentityHashMap<>());
    static final Map<EGLSurface, Long> presentationTimes = Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                       int[] attributes, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
        if (window instanceof Surface) {
            windows.put(surface, (Surface) window);
        }
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Surface window = windows.get(surface);
        Long time = presentationTimes.get(surface);
        if (window != null && time != null) {
            ShadowRenderingMediaCodec.encodeFrame(window, time);
        }
        return ShadowEGL14.eglSwapBuffers(display, surface);
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        windows.remove(surface);
        presentationTimes.remove(surface);
        // Gives true for every surface, whereas EGL returns false for an invalid one.
        return true;
    }
}
