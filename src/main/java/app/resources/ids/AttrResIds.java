/*
 * Holds two fixed integer attribute resource identifiers as constants.
 */
package app.resources.ids;

public final class AttrResIds {

    public static final int primaryAttrId = 2130968621;

    public static final int secondaryAttrId = 2130969298;

}
