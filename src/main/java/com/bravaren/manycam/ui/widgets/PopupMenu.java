/*
 * Shows an anchored popup inside a parent ViewGroup. updateOrientation inflates the portrait or
 * landscape layout and must run before show. show fills the item rows, records the anchor, moves
 * the Opened/Closed state to the new anchor's callback and attaches a one-shot layout listener.
 * Once the menu has a size, that listener places it either at a screen edge with no pointer or
 * beside the anchor with a pointer aimed at it. dismiss hides the view and reports Closed.
 */
package com.bravaren.manycam.ui.widgets;

import javax.inject.Inject;
import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.bravaren.manycam.R;

import app.di2.Injector;
import app.preview.Item;
import app.preview.PopupState;
import app.screen.Orientation;
import app.screen.ScreenHelper;

import state.StateCallback;

import java.util.List;

public class PopupMenu {

    /**
     * Positioning needs the menu's measured size, so this waits for a layout pass and then removes
     * itself; show adds it again each time.
     */
    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (anchorHorizontal) {
                positionMenuAtEdge(v);
            } else {
                positionMenuAtCenter(v);
            }
            menuView.removeOnLayoutChangeListener(layoutListener);
        }
    };
    /**
     * Filled by Injector.inject in the constructor or by PopupMenuBinder.bind.
     */
    @Inject ScreenHelper    screenConfig;
    private     View            menuView;
    private     ViewGroup       itemContainer;
    /**
     * True when the anchor reports isEmpty; selects edge placement instead of pointer placement.
     */
    private     boolean         anchorHorizontal;
    private     RectF           anchorRect;
    private     View            pointerView;
    private     PointF          anchorPoint;
    /**
     * When true the pointer aims at anchorPoint, otherwise at the centre of anchorRect.
     */
    private     boolean         anchorPointed;
    private     StateCallback<PopupState> stateCallback;
    private final   ViewGroup       parent;
    private final int previewMargin;
    private final int sideMargin;

    public PopupMenu(@NonNull ViewGroup parent) {
        Injector.inject(this);
        this.parent = parent;
        // Pixel sizes from dimension resources: sideMargin insets the menu from the screen side
        // and previewMargin separates it from the anchor.
        sideMargin = parent.getContext().getResources().getDimensionPixelSize(R.dimen.main_page_popup_side_margin);
        previewMargin = parent.getContext().getResources().getDimensionPixelSize(R.dimen.main_page_popup_to_preview_margin);
    }

    /**
     * Edge mode hides the pointer. In portrait the menu sits at the side margin, aligned with the
     * anchor's top or bottom, whichever half of the screen the anchor is in. In landscape it aligns
     * with the anchor's left or right edge and sits at the top or bottom of the screen.
     */
    private void positionMenuAtEdge(View v) {
        pointerView.setVisibility(View.GONE);
        if (screenConfig.isPortrait()) {
            // Example in portrait with a screen height of 1920, so the centre is 960. An anchor
            // with top 300 gives y 300. An anchor spanning 1200 to 1500 with a 400 px menu gives y
            // 1100, which lines the menu's bottom up with the anchor's bottom.
            float center = screenConfig.getHeight() / 2.0f;
            menuView.setX(sideMargin);
            float y;
            if (anchorRect.top < center) {
                y = anchorRect.top;
            } else {
                y = anchorRect.bottom - v.getHeight();
            }
            menuView.setY(y);
        } else {
            float center = screenConfig.getWidth() / 2.0f;
            float x;
            if (anchorRect.left < center) {
                x = anchorRect.left;
            } else {
                x = anchorRect.right - v.getWidth();
            }
            menuView.setX(x);

            center = screenConfig.getHeight() / 2.0f;
            float y;
            if (anchorRect.top < center) {
                y = 0;
            } else {
                y = screenConfig.getHeight() - v.getHeight();
            }
            menuView.setY(y);
        }

    }

    private void positionMenuAtCenter(View v) {
        pointerView.setVisibility(View.VISIBLE);
        if (screenConfig.isPortrait()) {
            menuView.setX(sideMargin);
            // In portrait the menu's bottom sits previewMargin above the anchor's top. The
            // pointer's x is relative to the menu, which starts at sideMargin.
            float y = anchorRect.top - v.getHeight() - previewMargin;
            menuView.setY(y);
            //Position menuPointer horizontally
            if (anchorPointed) {
                pointerView.setX(anchorPoint.x - pointerView.getWidth() / 2.0f - sideMargin);
            } else {
                // Example: an anchor from 200 to 600, a pointer 40 wide and a sideMargin of 16
                // give 800 / 2 - 20 - 16 = 364.
                float pointerX = (anchorRect.right + anchorRect.left) / 2  - pointerView.getWidth() / 2.0f - sideMargin;
                pointerView.setX(pointerX);
            }
        } else {
            // In landscape the menu's right edge sits previewMargin left of the anchor.
            float x = anchorRect.left - menuView.getWidth() - previewMargin;
            menuView.setX(x);
            int quarter = screenConfig.getHeight() / 4;
            float y;
            // Integer division picks the half. With a height of 1080 the quarter is 270; a top of
            // 500 gives 1 and places the menu at the top, while a top of 540 gives 2 and places it
            // at the bottom.
            if ((Math.round(anchorRect.top) / quarter) < 2) {
                y = sideMargin;
                menuView.setY(y);
            } else {
                y = screenConfig.getHeight() - menuView.getHeight() - sideMargin;
                menuView.setY(y);
            }

            //Position menuPointer vertically
            if (anchorPointed) {
                // Subtracting the menu's y makes the pointer position relative to the menu.
                pointerView.setY(anchorPoint.y - pointerView.getHeight() / 2.0f - y);
            } else {
                float pointerY = (anchorRect.top + anchorRect.bottom)/2 - pointerView.getHeight() / 2.0f - y;
                pointerView.setY(pointerY);
            }
        }
    }

    private void inflateMenu(Orientation orientation) {
        // Any old menu is removed from the parent before the new one is inflated, so only one menu
        // view exists at a time, and the items and pointer views are looked up again.
        if (menuView != null) {
            menuView.setTag(null);
            parent.removeView(menuView);
            menuView = null;
        }
        int resId;
        if (orientation.isPortrait()) {
            resId = R.layout.main_page_popup_menu_port;
        } else {
            resId = R.layout.main_page_popup_menu_land;
        }
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing the parent with attachToRoot false builds layout params of the parent's type;
        // addView then attaches the view.
        menuView = inflater.inflate(resId, parent, false);
        parent.addView(menuView);
        itemContainer = (ViewGroup) menuView.findViewById(R.id.items);
        pointerView = menuView.findViewById(R.id.menu_pointer);
    }

    public void dismiss() {
        // Closed is reported only once per show, because the callback is dropped afterwards.
        if (stateCallback != null) {
            stateCallback.setState(PopupState.Closed);
            stateCallback = null;
        }
        if (menuView != null) {
            // The view is only hidden, so show can reuse it without inflating it again.
            menuView.setVisibility(View.GONE);
        }
    }

    public boolean isShowing() {
        return menuView != null && menuView.getVisibility() == View.VISIBLE;
    }

    public void updateOrientation(Orientation orientation) {
        inflateMenu(orientation);
    }

    @SuppressLint("InflateParams")
    public void show(@NonNull final Item anchor,
                     @NonNull final List<MenuItem> items) {
        // Throws if updateOrientation has not run yet, since menuView is still null.
        menuView.setVisibility(View.VISIBLE);
        // The listener fires on the coming layout pass, after this method has stored the anchor
        // fields it reads.
        menuView.addOnLayoutChangeListener(layoutListener);

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        itemContainer.removeAllViews();
        for (MenuItem item : items) {
            TextView itemView = (TextView) inflater.inflate(R.layout.main_page_menu_item, itemContainer, false);
            itemView.setText(item.title);
            itemView.setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0);
            itemView.setOnClickListener(item.clickListener);
            itemContainer.addView(itemView);
        }

        // Showing the menu again for another anchor first tells the previous anchor that it
        // closed.
        if (stateCallback != null) {
            stateCallback.setState(PopupState.Closed);
        }
        stateCallback = anchor.getStateCallback();
        stateCallback.setState(PopupState.Opened);
        // A copy, so the stored rect is independent of the object the anchor returns.
        anchorRect = new RectF(anchor.getPosition());
        anchorHorizontal = anchor.isEmpty();
        anchorPointed = anchor.isInteractive();
        anchorPoint = anchor.getFocusPoint();
    }

    public static final class MenuItem {

        final View.OnClickListener clickListener;
        final int iconResId;
        final int title;

        public MenuItem(@StringRes int title,
                        @DrawableRes int iconResId,
                        View.OnClickListener clickListener) {
            this.title = title;
            this.iconResId = iconResId;
            this.clickListener = clickListener;
        }
    }
}
