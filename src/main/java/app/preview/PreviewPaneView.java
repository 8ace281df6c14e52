/*
 * Combines hit testing with both listener contracts and adds open, toggle, reset, pause and drop
 * checks.
 */
package app.preview;

public interface PreviewPaneView extends Hittable, PaneListener, PreviewPaneListener {
    boolean canDrop(Item item);

    void open();

    @Override
    void refresh();

    void toggle();

    boolean canAccept(Item item);

    void reset();

    void pause();

    void setOpenFraction(float cachedProgress);
}
