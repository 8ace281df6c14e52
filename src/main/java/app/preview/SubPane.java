/*
 * Places one preview box at a numbered slot inside the sliding pane's rect. onViewportChanged
 * computes the box size from the viewport and spacing before the parent handles the change.
 * getSize returns that size, so it is null before the first viewport arrives. layoutInRect, called
 * on each pane move, turns the slot, rect, size, spacing and slider width into this box's
 * position.
 */
package app.preview;

import android.graphics.RectF;

import com.bravaren.manycam.R;

import app.layout.AspectCalculator;
import app.media.OrientedRect;
import app.media.Size2;
import app.screen.Orientation;

public class SubPane extends PreviewBox {

    private final int slot;
    private final float spacing;
    private final float sliderWidth;
    private Size2 bounds;

    public SubPane(int id, int slot,
                   PaneListener listener,
                   PaneEnvironment environment) {
        super(id, listener, environment);
        this.slot = slot;
        sliderWidth = getResources().getDimension(R.dimen.layer_video_preview_pane_slider_width);
        spacing = getResources().getDimension(R.dimen.layer_video_preview_boxes_spacing);
    }

    @Override
    public void onViewportChanged(int width, int height, Orientation orientation) {
        bounds = AspectCalculator.computeBoxSize(orientation, new Size2(width, height), spacing);
        super.onViewportChanged(width, height, orientation);
    }

    @Override
    protected Size2 getSize() {
        return bounds;
    }

    public void layoutInRect(RectF rect) {
        setPosition(new OrientedRect(getOrientation(),
                AspectCalculator.computeBoxBounds(getOrientation(), slot, rect, getSize(), spacing, sliderWidth)));
    }

    /**
     * Active state follows selection, and selectability follows the enabled flag.
     */
    @Override
    protected boolean isActive() {
        return isSelected();
    }

    @Override
    public boolean isSelectable() {
        return isEnabled();
    }

    public boolean clipsChildren() {
        return true;
    }

    public boolean canDrag() {
        return false;
    }
}
