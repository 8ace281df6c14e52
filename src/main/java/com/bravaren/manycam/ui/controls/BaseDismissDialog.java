/*
 * Dialog base class that turns the platform's single dismiss callback into a set of dismiss
 * listeners, and lets subclasses rebuild their views when the configuration changes. The
 * constructor registers notifyDismiss as the dialog's dismiss listener. Each dismissal then calls
 * every added listener while holding the set's lock.
 */
package com.bravaren.manycam.ui.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseDismissDialog extends AppCompatDialog {
    public interface DismissListener {
        void onDismiss(DialogInterface dialog);
    }

    /**
     * Guarded by its own monitor. As a HashSet it ignores a listener added twice and calls
     * listeners in no fixed order.
     */
    private final Set<DismissListener> listeners = new HashSet<>();

    public BaseDismissDialog(@NonNull Context context) {
        super(context);
        initDismissListener();
    }

    private void initDismissListener() {
        // A dialog holds one OnDismissListener, so any later setOnDismissListener call on this
        // dialog replaces this forwarding.
        this.setOnDismissListener(this::notifyDismiss);
    }

    protected abstract void initViews();

    public void addDismissListener(DismissListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Rebuilds the views by calling initViews again; the new configuration passed in is not read
     * here.
     */
    public void onConfigChange(Configuration newConfig) {
        initViews();
    }

    protected void notifyDismiss(DialogInterface dialog) {
        synchronized (this.listeners) {
            for (DismissListener listener : this.listeners) {
                listener.onDismiss(dialog);
            }
        }
    }
}
