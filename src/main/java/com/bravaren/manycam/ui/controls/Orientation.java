/*
 * Maps the integer codes 0 to 3 of a panel's orientation attribute to constants and back;
 * fromValue and getValue invert each other on those codes, so 2 gives Bottom and Bottom gives 2.
 */
package com.bravaren.manycam.ui.controls;

/**
 * The edge a drawer panel enters from (the "orientation" layout attribute of a panel child).
 */
enum Orientation {
    Start(0),
    Star(1),
    Bottom(2),
    Port(3);

    /**
     * Set only by the constructor; it must match the codes fromValue accepts, so changing one
     * means changing the other.
     */
    private int value;

    private Orientation(int value) {
        this.value = value;
    }

    /**
     * Returns null for an unknown value, like PanelType.fromValue.
     */
    public static Orientation fromValue(int value) {
        switch (value) {
            case 0: return Start;
            case 1: return Star;
            case 2: return Bottom;
            case 3: return Port;
        }
        return null;
    }

    public final int getValue() {
        return this.value;
    }
}
