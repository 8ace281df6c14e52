/*
 * Lays out in the given orientation and never reverses; the callback runs after every completed
 * pass, on the thread that lays out the RecyclerView.
 */
package com.bravaren.manycam.ui.widgets;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A linear layout manager that tells its callback each time a layout pass has completed.
 */
public class NotifyingLinearLayoutManager extends LinearLayoutManager {
    private final Runnable onLayoutCompleted;

    public NotifyingLinearLayoutManager(int orientation, Runnable onLayoutCompleted) {
        super(null, orientation, false);
        this.onLayoutCompleted = onLayoutCompleted;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        // The superclass finishes its own handling first, so the callback sees the children
        // already laid out.
        super.onLayoutCompleted(state);
        onLayoutCompleted.run();
    }
}
