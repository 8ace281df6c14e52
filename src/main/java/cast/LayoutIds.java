/*
 * Holds one integer id constant for the main layout.
 */
package cast;

public final class LayoutIds {
    public static final int mainLayout = 0x7f0c0025;
}
