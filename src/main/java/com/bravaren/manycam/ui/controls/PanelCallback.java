/*
 * Callback with three notifications about a panel view: slide progress as a float offset, opening
 * and closing.
 */
package com.bravaren.manycam.ui.controls;

import android.view.View;

public interface PanelCallback {
    void onSlide(View panel, float slideOffset);
    void onPanelOpened(View panel);
    void onPanelClosed(View panel);
}
