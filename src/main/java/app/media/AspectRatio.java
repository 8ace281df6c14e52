package app.media;

public class AspectRatio {

    public final static AspectRatio WIDE = new AspectRatio(16, 9);
    public final static AspectRatio STANDARD = new AspectRatio(4, 3);
    /**
     * Portrait wide is nine by sixteen.
     */
    public final static AspectRatio PORTRAIT_WIDE = WIDE.transpose();

    static {
        // The transposed result is discarded; STANDARD stays four by three.
        STANDARD.transpose();
    }

    public final int width;
    public final int height;

    private AspectRatio(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public float heightForWidth(float width)
    {
        // Divides by height, then multiplies by width; for sixteen by nine and 9 it gives 16.
        return (width / (float)height) * (float) this.width;
    }

    public AspectRatio transpose() { return new AspectRatio(height, width); }
}
