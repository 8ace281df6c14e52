// Stand-in for WebRTC's renderer helpers (the media engine itself is not rebuilt here): the drawer
// type and the matrix conversion the capturer calls, which converts for real.
package org.webrtc;

public class RendererCommon {
    /** Draws a frame texture into the current viewport. */
    public interface GlDrawer {
    }

    /** Converts a 4x4 column-major GL texture matrix to a 3x3 android.graphics.Matrix (drops z). */
    public static android.graphics.Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
        float[] values = {
                matrix4x4[0 * 4 + 0], matrix4x4[1 * 4 + 0], matrix4x4[3 * 4 + 0],
                matrix4x4[0 * 4 + 1], matrix4x4[1 * 4 + 1], matrix4x4[3 * 4 + 1],
                matrix4x4[0 * 4 + 3], matrix4x4[1 * 4 + 3], matrix4x4[3 * 4 + 3],
        };
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setValues(values);
        return matrix;
    }
}
