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

    public float widthForHeight(float givenHeight)
    {
        // Divides the given height by height, then multiplies by width; for sixteen by nine and a
        // height of 9 it gives a width of 16.
        return (givenHeight / (float)height) * (float) this.width;
    }

    public AspectRatio transpose() { return new AspectRatio(height, width); }
}
