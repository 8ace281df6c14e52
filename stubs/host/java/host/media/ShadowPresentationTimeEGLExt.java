/*
 * Stores the time per surface for its swaps; always true.
 */
package host.media;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * EGLExt's presentation time, which Robolectric leaves out: it keeps the time for the surface's next
 * swap (see {@link ShadowEncoderEGL14}).
 */
@Implements(EGLExt.class)
public class ShadowPresentationTimeEGLExt {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
        ShadowEncoderEGL14.presentationTimes.put(surface, timeNs);
        return true;
    }
}
