/*
 * Holds three public arrays of literal integer ids, grouped as rgba, effect and oem style ids.
 */
package app.session;

public final class ResourceIds {

    public static final int[] rgbaStyleIds = new int[]{
            2130969158,
            2130969159,
            2130969160,
            2130969161,
            2130969178
    };

    /**
     * Holds ten ids. Java allows the trailing comma in an array initializer.
     */
    public static final int[] effectStyleIds = new int[]{
            2130968895,
            2130969041,
            2130969042,
            2130969043,
            2130969044,
            2130969045,
            2130969300,
            2130969349,
            2130969395,
            2130969396,
    };

    /**
     * Holds a single id.
     */
    public static final int[] oemStyleIds = new int[]{
            2130969241
    };
}
