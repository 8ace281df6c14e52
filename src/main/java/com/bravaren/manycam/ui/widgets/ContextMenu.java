/*
 * Drives an existing menu view. bindView stores a holder of the view's children as its tag. Each
 * addItem call inflates one icon-and-title row into the holder's items container. showAt moves the
 * whole view and shows it, and hide removes it from the layout. Callers that need the size before
 * positioning call measureMenu first and then read getMenuHeight.
 */
package com.bravaren.manycam.ui.widgets;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.bravaren.manycam.R;

/**
 * Popup context menu that shows set of selectable items.
 */
@SuppressWarnings("WeakerAccess")
public class ContextMenu {

    protected View rootView;

    public ContextMenu(View rootView) {
        // bindView calls the overridable createHolder, so a subclass override runs here before the
        // subclass's own field initializers and may only use its argument.
        bindView(rootView);
    }

    @SuppressLint("InflateParams")
    public void addItem(LayoutInflater inflater, @DrawableRes int iconRes, @StringRes int titleRes, View.OnClickListener clickListener) {
        // No parent is passed, so the row's XML layout params are not applied; the items layout
        // gives it default ones when the row is added.
        TextView view = (TextView) inflater.inflate(R.layout.context_menu_item, null);
        view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        view.setText(titleRes);
        view.setOnClickListener(clickListener);
        getHolder().items.addView(view);
    }

    public void clearItems() {
        getHolder().items.removeAllViews();
    }

    protected Object createHolder(View root) {
        Object holder = new ContextMenuHolder();
        ((ContextMenuHolder) holder).items = (LinearLayout) root.findViewById(R.id.items);
        return holder;
    }

    public int getMenuHeight() {
        // Valid only after measureMenu or a layout pass; before either it is 0.
        return rootView.getMeasuredHeight();
    }

    public ContextMenuHolder getHolder() {
        // Throws a ClassCastException if anything else replaces the root view's tag.
        return (ContextMenuHolder) rootView.getTag();
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    public void measureMenu(int widthMeasureSpec, int heightMeasureSpec) {
        rootView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public void bindView(View rootView) {
        this.rootView = rootView;
        rootView.setTag(createHolder(rootView));
    }

    public void showAt(float x, float y) {
        rootView.setX(x);
        rootView.setY(y);
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Contains all popup context menu views.
     */
    public static class ContextMenuHolder {

        public LinearLayout items;
    }
}
