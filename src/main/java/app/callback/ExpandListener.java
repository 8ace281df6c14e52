package app.callback;

/**
 * Told which flat rows appear when a group expands and which go when it collapses.
 */
public interface ExpandListener {
    void onRangeInserted(int posStart, int itemCount);

    void onRangeRemoved(int posStart, int itemCount);
}
