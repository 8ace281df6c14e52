/*
 * Places a floating LinearLayout of buttons along a screen edge that depends on orientation, and
 * expands or collapses it with its expand button. applyPanelOffset turns an offset from 0 (hidden
 * past the edge) to 1 (fully shown) into x and y using the cached panelSize. Toggling changes the
 * visibility of middle children and then recomputes panelSize before repositioning.
 * onOrientationChanged must store the new orientation before repositioning, because
 * applyPanelOffset reads the field. While panelHidden is set, each reposition uses offset 0.
 */
package com.bravaren.manycam.ui.activity.start;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.controls.ViewGroupUtils;

import app.screen.Orientation;

class ExpandButtonController {
    private final LinearLayout container;
    private Orientation orientation;

    /**
     * Pixel sizes read once from dimension resources in the constructor.
     */
    private final int buttonSpacing, buttonDim, panelMargin;
    /**
     * panelSize comes from ViewGroupUtils.sumVisibleSize over the visible children; buttonSize is
     * always buttonDim.
     */
    private int panelSize, buttonSize;
    private boolean expanded;

    private ImageView expandButton;
    private int collapseIcon;
    private int expandIcon;
    /**
     * Read only when the panel is repositioned; setting it does not move the panel by itself.
     */
    private boolean panelHidden = false;

    ExpandButtonController(LinearLayout controls, Orientation orientation) {
        this.container = controls;
        this.orientation = orientation;

        buttonSpacing = getResources().getDimensionPixelSize(R.dimen.lb_button_spacing);
        buttonDim = getResources().getDimensionPixelOffset(R.dimen.lb_button_dim);
        panelMargin = getResources().getDimensionPixelSize(R.dimen.lb_panel_margin);
        // panelSize is measured from the children visible now; it is recomputed after
        // toggleExpanded.
        panelSize = ViewGroupUtils.sumVisibleSize(controls, buttonDim, buttonSpacing);
        buttonSize = buttonDim;

        expanded = false;
        expandButton = container.findViewById(R.id.expand_button);
        expandButton.setOnClickListener(this::onExpandClick);
        updateExpandIcon(orientation);
    }

    private Resources getResources() {
        return container.getResources();
    }

    private void onExpandClick(View view) {
        toggleExpanded();
    }

    private void updateExpandIcon(Orientation orientation) {
        expandIcon = orientation.isPortrait() ? R.drawable.ic_expand_panel_port : R.drawable.ic_expand_panel_land;
        collapseIcon = orientation.isPortrait() ? R.drawable.ic_collapse_panel_port : R.drawable.ic_collapse_panel_land;

        expandButton.setImageResource(expanded ? collapseIcon : expandIcon);
    }

    private void applyOrientationLayout(Orientation orientation) {
        // Only PORTRAIT and LANDSCAPE change child order and margins; the reverse orientations
        // leave the layout as it was.
        switch (orientation) {
            case PORTRAIT: {
                ViewGroupUtils.ensureFirstChildId(R.id.open_pip_button, container);
                ViewGroupUtils.setSpacingMargins(container, 0, buttonSpacing);
                break;
            }

            case LANDSCAPE: {
                ViewGroupUtils.ensureFirstChildId(R.id.open_pip_button, container);
                ViewGroupUtils.setSpacingMargins(container, buttonSpacing, 0);
                break;
            }
        }
    }

    public void onOrientationChanged(Orientation orientation) {
        this.orientation = orientation;
        container.setOrientation(orientation.isLandscape() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        applyOrientationLayout(orientation);

        // Runs after the new layout orientation is set, so the position matches the new axis.
        applyPanelOffset(panelHidden ? 0.0F : 1.0F);
        updateExpandIcon(orientation);
    }

    /**
     * Offset 1 shows the panel and 0 moves it past its edge by panelMargin + buttonSize. Example,
     * PORTRAIT with width 1080, margin 16 and button 48: offset 1 gives x = 1080 - 64 = 1016, and
     * offset 0 gives x = 1080, just off screen. In LANDSCAPE, offset 0 gives y = 16 - 64 = -48,
     * above the top edge. Orientations not listed keep x = y = 0.
     */
    public void applyPanelOffset(float offset) {
        float x = 0.0F, y = 0.0F;
        switch (orientation) {
            case PORTRAIT_REVERSE: {
                x = panelMargin - ((panelMargin + buttonSize) * (1.0F - offset));
                y = getResources().getDisplayMetrics().heightPixels - (panelMargin + panelSize);
                break;
            }

            case PORTRAIT: {
                x = getResources().getDisplayMetrics().widthPixels - ((panelMargin + buttonSize) * offset);
                y = panelMargin;
                break;
            }

            case LANDSCAPE: {
                x = panelMargin;
                y = panelMargin - ((panelMargin + buttonSize) * (1.0F - offset));
                break;
            }

            case LANDSCAPE_REVERSE: {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                x = metrics.widthPixels - (panelSize + panelMargin);
                y = metrics.heightPixels - ((panelMargin + buttonSize) * offset);
                break;
            }
        }

        container.setX(x);
        container.setY(y);
    }

    /**
     * Takes effect at the next toggle or orientation change, which then hide the panel.
     */
    public void lockToggle() {
        panelHidden = true;
    }

    public void unlockToggle() {
        panelHidden = false;
    }

    public void toggleExpanded() {
        boolean newExpanded = !expanded;
        // The first and the last child always stay visible; only the ones between are toggled.
        for (int i = 1; i < container.getChildCount() - 1; i++) {
            container.getChildAt(i).setVisibility(newExpanded ? View.VISIBLE : View.GONE);
        }

        expanded = newExpanded;
        expandButton.setImageResource(newExpanded ? collapseIcon : expandIcon);
        // Must follow the visibility changes and come before applyPanelOffset, which uses
        // panelSize.
        panelSize = ViewGroupUtils.sumVisibleSize(container, buttonDim, buttonSpacing);
        applyPanelOffset(panelHidden ? 0.0F : 1.0F);
    }
}
