/*
 * Package-private panel kinds with integer codes 0 and 1. fromValue returns null for any other
 * code, so callers must handle a missing type.
 */
package com.bravaren.manycam.ui.controls;

enum PanelType {
    Content(0),
    Drawer(1);

    private int value;

    private PanelType(int value) {
        this.value = value;
    }

    public static PanelType fromValue(int value) {
        switch (value) {
            case 0: return Content;
            case 1: return Drawer;
        }
        return null;
    }

    public final int getValue() {
        return this.value;
    }
}
