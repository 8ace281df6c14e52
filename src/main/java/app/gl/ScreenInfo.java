package app.gl;

/**
 * Texture coordinates for drawing a rendered (framebuffer) texture onto the screen, in the corner
 * order RectTransform.fromRectAndCoords takes: left-top, left-bottom, right-top, right-bottom.
 * A framebuffer texture has its first row at the bottom, so the top corners take v = 1.
 */
public final class ScreenInfo {
    private static final ScreenInfo INSTANCE = new ScreenInfo();

    private final float[] textureCoords = {
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
    };

    private ScreenInfo() {
    }

    public static ScreenInfo getInstance() {
        return INSTANCE;
    }

    /**
     * A copy, so a caller can not change the shared coordinates.
     */
    public float[] getTextureCoords() {
        return textureCoords.clone();
    }
}
