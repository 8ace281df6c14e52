/*
 * Holds one fixed integer resource identifier as a compile-time constant.
 */
package app.res.ids;

public final class SingleIdA {
    public static final int id = 2130968851;
}
