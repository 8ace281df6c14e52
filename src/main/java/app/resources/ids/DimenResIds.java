/*
 * Holds two fixed integer dimension resource identifiers as constants.
 */
package app.resources.ids;

public final class DimenResIds {

    public final static int firstDimenId = 2131165296;

    public final static int secondDimenId = 2131165297;
}
