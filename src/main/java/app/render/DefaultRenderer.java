/*
 * Builds the quad corners for the requested rotation and hands them to setTransform.
 */
package app.render;

/**
 * The external-texture renderer of the surface sources: drawOverlay turns the frame by the given
 * angle, in quarter turns clockwise, so that a sensor or file rotation comes out upright.
 */
public class DefaultRenderer extends OemRenderer {

    @Override
    public void drawOverlay(int angle) {
        // X,Y of the strip corners in the order of the quad: bottom-left, bottom-right, top-left,
        // top-right. One clockwise quarter turn maps (x, y) to (y, -x).
        float[] corners = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
        // Reduces any angle to 0 to 3 quarter turns: -90 gives (-1 % 4 + 4) % 4 = 3, and 450 gives
        // 1. Integer division truncates, so 45 gives 0.
        int turns = ((angle / 90) % 4 + 4) % 4;
        for (int turn = 0; turn < turns; turn++) {
            for (int i = 0; i < corners.length; i += 2) {
                float x = corners[i];
                // In one turn, bottom-left (-1, -1) becomes (-1, 1), which is the top-left corner.
                corners[i] = corners[i + 1];
                corners[i + 1] = -x;
            }
        }
        setTransform(corners);
    }
}
