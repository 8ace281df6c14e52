/*
 * Holds one integer id constant for the theme style.
 */
package cast;

public final class StyleIds {
    public static final int themeStyle = 0x7f1102f7;
}
