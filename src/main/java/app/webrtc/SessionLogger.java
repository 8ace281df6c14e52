/*
 * Each call returns the surface the implementer currently holds.
 */
package app.webrtc;

import android.view.Surface;

/**
 * Gives the surface a call's remote video is drawn on; passed down from the call manager to the
 * renderer.
 */
public interface SessionLogger {
    Surface getSurface();
}
