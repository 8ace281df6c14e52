/*
 * Extends ContextMenu with a title view: its createHolder builds a holder subclass that also finds
 * the title, and setTitle fills that title.
 */
package com.bravaren.manycam.ui.widgets;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravaren.manycam.R;

/**
 * Titled popup context menu that shows set of selectable items.
 */
@SuppressWarnings("WeakerAccess")
public class TitledContextMenu extends ContextMenu {

    public TitledContextMenu(View rootView) {
        super(rootView);
    }

    @Override
    protected Object createHolder(View root) {
        // Runs from the ContextMenu constructor, so it may only use its argument. It must also set
        // items, because it replaces the base holder entirely.
        Object holder = new TitledContextMenuHolder();
        ((ContextMenuHolder) holder).items = (LinearLayout) root.findViewById(R.id.items);
        ((TitledContextMenuHolder) holder).title = (TextView) root.findViewById(R.id.title);
        return holder;
    }

    /**
     * Contains all popup context menu views.
     */
    public static class TitledContextMenuHolder extends ContextMenuHolder {

        public TextView title;
    }

    /**
     * The cast holds only while the tag is the holder built by this class's createHolder.
     */
    public void setTitle(String title) {
        ((TitledContextMenuHolder) getHolder()).title.setText(title);
    }
}
