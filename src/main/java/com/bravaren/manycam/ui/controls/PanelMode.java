/*
 * Panel modes with fixed integer codes. fromValue maps 0, 1 and 2 to their modes and every other
 * code, including -1, to Unspecified, so getValue and fromValue round-trip for all four.
 */
package com.bravaren.manycam.ui.controls;

public enum PanelMode {
    Unspecified(-1),
    Settings(0),
    Effects(1),
    Custom(2);

    private int value;

    PanelMode(int value) {
        this.value = value;
    }

    public static PanelMode fromValue(int value) {
        switch (value) {
            case 0: return Settings;
            case 1: return Effects;
            case 2: return Custom;
        }
        return Unspecified;
    }

    public final int getValue() {
        return this.value;
    }
}
