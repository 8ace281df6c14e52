/*
 * Holds integer constants from 0 to 6, with 0 and 1 each defined under two names, and two arrays
 * of attribute identifiers.
 */
package app.res.ids;

public final class StyleableIds {
    public static final int fiveIndex = 5;
    public static final int fourIndex = 4;
    public static final int oneIndex = 1;
    public static final int oneIndexB = 1;
    public static final int sixIndex = 6;
    public static final int threeIndex = 3;
    public static final int twoIndex = 2;
    public static final int zeroIndex = 0;
    public static final int zeroIndexB = 0;
    /**
     * Has two entries, so only the index values 0 and 1 are in range for it.
     */
    public static final int[] attrIdsPair = {2130969097, 2130969444};
    /**
     * Has seven entries, which fit the index constants 0 through 6.
     */
    public static final int[] attrIdsSeven = {16842931, 2130969106, 2130969107, 2130969108, 2130969157, 2130969171, 2130969172};
}
