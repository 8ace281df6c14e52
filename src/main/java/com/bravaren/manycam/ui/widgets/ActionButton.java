/*
 * Lets callers treat a button layout as one control: clicks and visibility go to the root group,
 * text goes to the label found once at construction, and enabling updates both views and the
 * group's alpha.
 */
package com.bravaren.manycam.ui.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.bravaren.manycam.R;

/**
 * Wrapper around a button layout (a ViewGroup holding a text_view label): the whole group is the
 * click target, the label carries the text, and enabling dims both together.
 */
public class ActionButton {

    private final ViewGroup root;
    private final TextView label;

    public ActionButton(@NonNull ViewGroup root) {
        this.root = root;
        // The layout must hold a TextView with id text_view, or this cast fails or later text
        // calls fail.
        this.label = (TextView) root.findViewById(R.id.text_view);
    }

    public void setEnabled(boolean enabled) {
        // Android does not pass a parent's enabled state on to its children, so the label is set
        // as well; a disabled button shows the whole group at half opacity.
        root.setEnabled(enabled);
        label.setEnabled(enabled);
        root.setAlpha(enabled ? 1f : 0.5f);
    }

    public void setText(@StringRes int textRes) {
        label.setText(textRes);
    }

    public void setLabel(@StringRes int textRes) {
        label.setText(textRes);
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        root.setOnClickListener(listener);
    }

    public ActionButton setClickListener(View.OnClickListener listener) {
        root.setOnClickListener(listener);
        return this;
    }

    public void setVisibility(int visibility) {
        root.setVisibility(visibility);
    }
}
