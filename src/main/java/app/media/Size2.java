/*
 * Width-height pair in whole pixels, carrying an aspect-ratio class worked out at construction and
 * an orientation tag. Equality and hashing use only width and height, and ordering compares area.
 * Transforms return new instances, though toLandscape may return this. Sizes also parse from and
 * format to text such as "640x480".
 */
package app.media;

import android.graphics.RectF;

import app.screen.Orientation;

import java.util.Locale;

public class Size2 implements Comparable<Size2> {
    public enum AspectRatio {
        R16TO9,
        R4TO3
    }

    protected AspectRatio aspectRatio;
    protected int height;
    protected Orientation orientation;
    protected int width;

    public void setOrientation(Orientation orientation) {
    }

    public Size2() {
        this.width = 0;
        this.height = 0;
        // Set directly, because aspectRatioOf(0, 0) would give R16TO9: 0/0 is NaN and fails the
        // tolerance test.
        this.aspectRatio = AspectRatio.R4TO3;
        this.orientation = Orientation.LANDSCAPE;
    }

    public Size2(float width, float height) {
        this(width, height, Orientation.LANDSCAPE);
    }

    public Size2(float width, float height, Orientation orientation) {
        // Floats are rounded to the nearest int, so 639.6 becomes 640.
        this(Math.round(width), Math.round(height), orientation);
    }

    public Size2(int width, int height, Orientation orientation) {
        this.width = width;
        this.height = height;
        this.aspectRatio = aspectRatioOf(width, height);
        this.orientation = orientation;
    }

    /**
     * Orders by area, so 640x480 (307200) sorts before 800x600 (480000).
     */
    public int compareTo(Size2 other) {
        return (this.width * this.height) - (other.getWidth() * other.getHeight());
    }

    public final Size2 copy() {
        return new Size2(this.width, this.height, this.orientation);
    }

    public Size2 transpose() {
        return new Size2(this.height, this.width, this.orientation);
    }

    /**
     * Orientation and aspect ratio are ignored, so two sizes with the same dimensions but
     * different orientation tags are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Size2)) {
            return super.equals(obj);
        }
        Size2 other = (Size2) obj;
        return other.width == this.width && other.height == this.height;
    }

    public int hashCode() {
        return (31 * this.width) + this.height;
    }

    /**
     * Clamps a negative stored width to 0 and writes it back; toRectF and isEmpty read the raw
     * field instead.
     */
    public int getWidth() {
        if (this.width < 0) {
            this.width = 0;
        }
        return this.width;
    }

    public int getHeight() {
        if (this.height < 0) {
            this.height = 0;
        }
        return this.height;
    }

    /**
     * If the larger side divided by the smaller one is within 0.05 of 4/3, the result is R4TO3;
     * anything else is R16TO9. For example, 640x480 gives 1.333 (R4TO3) and 1280x1024 gives 1.25
     * (R16TO9).
     */
    public static AspectRatio aspectRatioOf(float first, float second) {
        return Math.abs((Math.max(first, second) / Math.min(first, second)) - 1.3333334f) < 0.05f ? AspectRatio.R4TO3 : AspectRatio.R16TO9;
    }

    public AspectRatio getAspectRatio() {
        return this.aspectRatio;
    }

    public Orientation getOrientation() {
        return this.orientation;
    }

    public final boolean isEmpty() {
        return this.width == 0 && this.height == 0;
    }

    public final int getArea() {
        return getWidth() * getHeight();
    }

    public Size2 toLandscape() {
        // Returns this unchanged when it is already landscape (or square).
        return getWidth() >= getHeight() ? this : transpose();
    }

    public Size2 withSize(int width, int height) {
        return new Size2(width, height, this.orientation);
    }

    /**
     * Ignores this; a null argument yields the 0x0 default.
     */
    public Size2 copyOrDefault(Size2 other) {
        return other == null ? new Size2() : new Size2(other.getWidth(), other.getHeight(), other.getOrientation());
    }

    public RectF toRectF() {
        return new RectF(0.0f, 0.0f, this.width, this.height);
    }

    /**
     * Accepts 'x' or ';' as the separator, so "1920;1080" parses. Fields after the second are
     * ignored, and non-numeric fields throw NumberFormatException.
     */
    public static Size2 parse(String str) {
        if (str.contains(";")) {
            str = str.replace(';', 'x');
        }
        String[] split = str.split("x");
        if (split.length >= 2) {
            return new Size2(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Orientation.LANDSCAPE);
        }
        throw new RuntimeException("Failed to parse size: " + str);
    }

    public String format(char separator) {
        return String.format(Locale.US, "%d%s%d", getWidth(), separator, getHeight());
    }

    public String toString() {
        return String.format(Locale.US, "%dx%d", getWidth(), getHeight());
    }

    public Size2(int width, int height) {
        this(width, height, Orientation.LANDSCAPE);
    }
}
