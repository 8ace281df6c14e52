/*
 * Wraps a row view that holds a title and a value text. The constructor looks up both TextViews,
 * stores them in a holder set as the row's tag and fills them, and later setters reach the views
 * again through that tag. showSingleChoiceDialog opens a system single-choice list using the row's
 * context.
 */
package com.bravaren.manycam.ui.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.bravaren.manycam.R;

public class DualTextItem {

    protected View rootView;

    public DualTextItem(@NonNull View itemView, @StringRes int titleRes, @NonNull String text) {
        rootView = itemView;
        DualTextHolder holder = new DualTextHolder();
        DualTextHolder.setTitle(holder, (TextView) itemView.findViewById(R.id.item_title));
        DualTextHolder.setText(holder, (TextView) itemView.findViewById(R.id.item_text));
        itemView.setTag(holder);
        // Passing -1 as titleRes keeps whatever title the layout already has.
        if (titleRes != -1) {
            DualTextHolder.getTitle(holder).setText(titleRes);
        }
        DualTextHolder.getText(holder).setText(text);
    }

    public DualTextHolder getHolder() {
        return (DualTextHolder) rootView.getTag();
    }

    public View getView() {
        return rootView;
    }

    /**
     * Only the value text changes colour, a darker opaque colour when active and a lighter one
     * otherwise; the title keeps its colour.
     */
    public void setActive(boolean active) {
        if (active) {
            DualTextHolder.getText(getHolder()).setTextColor(0xFF202020);
        } else {
            DualTextHolder.getText(getHolder()).setTextColor(0xFF9E9E9E);
        }
    }

    public void setTitleRes(@StringRes int resId) {
        DualTextHolder.getTitle(getHolder()).setText(resId);
    }

    public void setTextRes(int resId) {
        DualTextHolder.getText(getHolder()).setText(resId);
    }

    public void setText3(String text) {
        DualTextHolder.getText(getHolder()).setText(text);
    }

    /**
     * Show a popup menu with selectable items.
     */
    public void showSingleChoiceDialog(@StringRes int title, @NonNull String[] array, int checkedItem, DialogInterface.OnClickListener listener) {
        // The listener gets the chosen index into array, and a checkedItem of -1 preselects
        // nothing. Picking an item does not close the dialog, so the listener must dismiss it.
        new AlertDialog.Builder(rootView.getContext())
                .setTitle(title)
                .setSingleChoiceItems(array, checkedItem, listener)
                .show();
    }

    /**
     * The static package-level accessors keep both views private to this package even though the
     * holder class itself is public.
     */
    public static class DualTextHolder {

        private TextView title;
        private TextView text;

        static TextView getText(DualTextHolder holder) {
            return holder.text;
        }

        static TextView getTitle(DualTextHolder holder) {
            return holder.title;
        }

        static void setText(DualTextHolder holder, TextView text) {
            holder.text = text;
        }

        static void setTitle(DualTextHolder holder, TextView title) {
            holder.title = title;
        }
    }
}
