/*
 * Holds a mutable colour as four float channels. It can be built from an ARGB integer, a hex
 * string or separate values, and packed back into an ARGB integer.
 */
package app.media;

public final class Color implements Cloneable {

    public float red = 0;
    public float green = 0;
    public float blue = 0;
    public float alpha = 0;

    public Color()
    {
        super();
        this.red = 0.0f;
        this.green = 0.0f;
        this.blue = 0.0f;
        this.alpha = 1.0f;
    }

    public Color(float alpha, float red, float green, float blue)
    {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * Unpacks the ARGB bytes, so 0x80FF0000 gives alpha 128/255 and red 1.
     */
    public Color(int colorValue)
    {
        this.alpha = (colorValue >> 24 & 0xff) / 255.0f;
        this.red = (colorValue >> 16 & 0xff) / 255.0f;
        this.green = (colorValue >> 8 & 0xff) / 255.0f;
        this.blue = (colorValue & 0xff) / 255.0f;
    }

    /**
     * Without a leading '#', every channel keeps its field value of 0, alpha included. Eight or
     * more digits read alpha from the first pair and shift red, green and blue one pair along;
     * fewer than six digits or non-hex text throw.
     */
    public Color(java.lang.String hexValue)
    {
        if (!hexValue.startsWith("#"))
            return;

        //нормализуем строку
        hexValue = hexValue.replace("#", "");

        int start = 0;
        if (hexValue.length() >= 8)
        {
            this.alpha = (Integer.parseInt(hexPair(hexValue, 0), 16)) / 255.0f;
            start = 1;
        }
        else
            this.alpha = 1.0f;

        this.red = (Integer.parseInt(hexPair(hexValue, start++), 16)) / 255.0f;
        this.green = (Integer.parseInt(hexPair(hexValue, start++), 16)) / 255.0f;
        this.blue = (Integer.parseInt(hexPair(hexValue, start), 16)) / 255.0f;
    }

    private java.lang.String hexPair(java.lang.String aString, int position)
    {
        return (aString.substring(position*2, position*2+2));
    }

    /**
     * Expects channels in the range 0 to 1; scaling truncates, so 0.5 becomes 127.
     */
    public final int toArgb()
    {
        return ((((int) (this.alpha * 255)) << 24)
                | (((int) (this.red * 255)) << 16)
                | (((int) (this.green * 255)) << 8)
                | (((int) (this.blue * 255))));
    }

    @Override
    public Color clone() throws CloneNotSupportedException {
        return (Color)super.clone();
    }
}
