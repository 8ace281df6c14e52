package com.bravaren.manycam.ui.widgets;

import app.screen.ScreenHelper;

/**
 * Sets the screen helper on a PopupMenu from outside the class, through its package-visible field.
 */
public final class PopupMenuBinder {

    /**
     * Injects the screen helper into the given popup menu.
     */
    public static void bind(PopupMenu target,
                            ScreenHelper screenConfig) {
        target.screenConfig = screenConfig;
    }
}
