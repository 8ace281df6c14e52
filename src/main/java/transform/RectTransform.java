package transform;

import android.graphics.RectF;

import app.gl.Mesh;

/**
 * Build an transform specific to drawing rects using openGL
 */
public final class RectTransform  extends Mesh {
    /**
     * Left -1, top 1, right 1, bottom -1 is the whole clip space with y pointing up, so top is
     * greater than bottom here.
     */
    private static final RectF NORMALIZED_RECT = new RectF(-1,1,1,-1);
    public static final RectTransform FULL = fromBounds(NORMALIZED_RECT.left,
                                                            NORMALIZED_RECT.top,
                                                            NORMALIZED_RECT.right,
                                                            NORMALIZED_RECT.bottom);
    /**
     * Texture rect runs from top 1 to bottom 0, so the image is drawn upside down relative to
     * FULL, which maps top to 0.
     */
    public static final RectTransform FLIPPED = fromRectPair(NORMALIZED_RECT, new RectF(0,1,1,0));


    private RectTransform(float[] vertices) {
        // The magic number is passed through unchanged to Mesh; its meaning is defined there.
        super(vertices, -1342177007);
    }

    /**
     * creates/compiles a new transform using the provided bounds
     * @param left left boundary
     * @param top top boundary
     * @param right right boundary
     * @param bottom bottom boundary
     * @return newly transform
     */
    public static RectTransform fromBounds(float left, float top, float right, float bottom) {
        return fromRectPair(new RectF(left, top, right, bottom), new RectF(0,0,1,1));
    }

    /**
     * generates a transform for the provided RectF, assumes normalized coordinates
     * @param rect mesh transform
     * @return newly compiled transform
     */
    public static RectTransform fromRect(RectF rect) {
       return fromRectPair(rect, new RectF(0,0,1,1));
    }

    /**
     * combines Rect with corresponding texture coordinates to generate a transform
     * @param rect position of rectangle mapped by transform to the position coordinates
     * @param texRect positions used to map the Rect to a texture
     * @return newly compiled transform
     */
    public static RectTransform fromRectPair(RectF rect, RectF texRect) {
        // Each vertex holds 8 floats: position x and y, texture x and y, then 0, 0, 0, 1. The
        // order is left-top, left-bottom, right-top, right-bottom, which suits a triangle strip.
        float[] vertices = {
                // Position         Texture
                // X, Y             X, Y
                rect.left, rect.top, texRect.left, texRect.top, 0, 0, 0, 1,
                rect.left, rect.bottom, texRect.left, texRect.bottom, 0, 0, 0, 1,
                rect.right, rect.top, texRect.right, texRect.top, 0, 0, 0, 1,
                rect.right, rect.bottom, texRect.right, texRect.bottom, 0, 0, 0, 1,
        };

        return new RectTransform(vertices);
    }

    /**
     * Build a transform using normalized coordinates from srcRect and the coordinates provided
     * @param srcRect normalized coordinates
     * @param txtCoordinates texture coordinates, order: left-top, left-bottom, right-top,
     *                        right-bottom. Each coordinate is composed of two elements
     * @return newly compiled transform
     */
    public static RectTransform fromRectAndCoords(RectF srcRect, float[] txtCoordinates) {
        // Needs at least 8 entries in txtCoordinates or this throws
        // ArrayIndexOutOfBoundsException. The pairs follow the same corner order as the positions.
        float[] vertices = {
                // Position         Texture
                // X, Y             X, Y
                srcRect.left, srcRect.top, txtCoordinates[0], txtCoordinates[1], 0, 0, 0, 1,
                srcRect.left, srcRect.bottom, txtCoordinates[2], txtCoordinates[3], 0, 0, 0, 1,
                srcRect.right, srcRect.top, txtCoordinates[4], txtCoordinates[5], 0, 0, 0, 1,
                srcRect.right, srcRect.bottom, txtCoordinates[6], txtCoordinates[7], 0, 0, 0, 1,
        };

        return new RectTransform(vertices);

    }

    /**
     * builds a transform that covers the entire surface of the screen
     * @return newly compiled transform
     */
    public static RectTransform fullScreen() {
        // Builds a new instance on every call, while FULL is one shared instance with the same
        // vertices.
        return fromBounds(NORMALIZED_RECT.left,
                NORMALIZED_RECT.top,
                NORMALIZED_RECT.right,
                NORMALIZED_RECT.bottom);
    }

}
