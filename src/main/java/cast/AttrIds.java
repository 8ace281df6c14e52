/*
 * Holds an attribute id array of four entries and index constants into it, assigned in order by
 * the counter: modeNone 0, modeOne 1, modeTwo 2, modeThree 3.
 */
package cast;

public final class AttrIds {
    public static final int modeNone;
    public static final int modeOne;
    public static final int modeTwo;
    public static final int modeThree;

    public static final int[] attrs;

    static {
        int idx = 0;
        modeNone = idx++;
        modeOne = idx++;
        modeTwo = idx++;
        modeThree = idx++;

        attrs = new int[3 + 1];
        int i = 0;
        attrs[i++] = 0x7f0400ef;
        attrs[i++] = 0x7f0400f3;
        attrs[i++] = 0x7f0400f4;
        attrs[i++] = 0x7f0400f9;
    }
}
