/*
 * Fans out height changes from one KeyboardPopup to any number of listeners: the provider
 * registers itself with the popup created in attach and forwards every measurement to its own
 * list. The list outlives the popup, so a detach followed by a new attach keeps the same
 * listeners.
 */
package com.bravaren.manycam.ui.widgets;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import keyboard.KeyboardPopup;

/**
 * App-wide source of the soft keyboard's height. The measuring popup needs an activity window, so
 * it lives between attach and detach (the main activity's lifetime); listeners added before
 * attach are kept and hear the first measurement.
 */
public class KeyboardHeightProvider implements KeyboardPopup.OnHeightChangeListener {
    private final List<KeyboardPopup.OnHeightChangeListener> listeners = new ArrayList<>();
    private KeyboardPopup popup;

    public void attach(Activity activity) {
        // Hides any popup from an earlier attach first, so attaching twice never leaves two popups
        // measuring.
        detach();
        popup = new KeyboardPopup(activity);
        popup.addListener(this);
        popup.show();
    }

    public void detach() {
        if (popup != null) {
            popup.hide();
            popup = null;
        }
    }

    public void addListener(KeyboardPopup.OnHeightChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(KeyboardPopup.OnHeightChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onHeightChanged(int height) {
        // Iterates over a copy, so a listener may add or remove listeners during the callback
        // without a ConcurrentModificationException.
        for (KeyboardPopup.OnHeightChangeListener listener : new ArrayList<>(listeners)) {
            listener.onHeightChanged(height);
        }
    }
}
