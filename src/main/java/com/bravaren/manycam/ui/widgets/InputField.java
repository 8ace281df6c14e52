/*
 * Turns a row with a title, an EditText and an action icon into a collapsible text field.
 * Collapsed, only a larger title shows; expanded, the title shrinks above the visible EditText.
 * Tapping the row expands it and focuses the EditText. The focus listener then shows the keyboard
 * and applies the active title colour. On focus loss it hides the keyboard and collapses the field
 * again only if the text is empty. The views live in a holder kept as the root's tag, and the
 * highlighted flag replaces both title colours with one fixed colour.
 */
package com.bravaren.manycam.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.bravaren.manycam.R;

public class InputField {

    final private InputMethodManager inputMethods;
    private final View root;
    /**
     * Pixels per dp, e.g. 2.0 on a 320 dpi screen; used for the top margins in setCompactLayout.
     */
    final private float  density;
    /**
     * Lets onFirstFocus run only on the first focus gain; resetFirstFocus re-arms it.
     */
    protected boolean firstFocus = true;
    private boolean highlighted = false;

    public InputField(@NonNull Activity activity,
                      @NonNull View root,
                      @StringRes int titleRes) {
        this.root = root;
        this.density = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1,
                root.getResources().getDisplayMetrics());

        inputMethods = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        InputFieldHolder holder = new InputFieldHolder();
        holder.title = (TextView) root.findViewById(R.id.item_title);
        holder.title.setText(titleRes);
        holder.editText = (EditText) root.findViewById(R.id.item_text);
        root.setOnClickListener(this::onRootClick);
        holder.editText.setOnFocusChangeListener((v, hasFocus) -> onFocusChange(holder, v, hasFocus));
        holder.actionButton = (ImageView) root.findViewById(R.id.right_action_button);
        // The tag must be set before setCompactLayout, which reads the holder through getHolder.
        root.setTag(holder);
        // Every field starts collapsed with the EditText hidden, whatever text the layout holds.
        setCompactLayout(false);
    }

    /**
     * While highlighted, the default and active colours are the same, so focus changes no longer
     * change the title colour.
     */
    private int getDefaultTextColor() {
        if (highlighted)
            return 0xFFFF2F2F;
        return 0x61000000;
    }

    private int getActiveTextColor() {
        if (highlighted)
            return 0xFFFF2F2F;
        return 0xFF00A5FF;
    }

    private void onRootClick(View v) {
        expand();
    }

    protected void onFirstFocus() {
        //Do nothing
    }

    private void onFocusChange(InputFieldHolder holder,
                               View v,
                               boolean hasFocus) {
        // On focus loss an empty field collapses back to the large title, while a filled one stays
        // expanded so its text remains visible.
        if (!hasFocus) {
            setCompactLayout(!TextUtils.isEmpty(this.getText()));
            inputMethods.hideSoftInputFromWindow(holder.editText.getWindowToken(), 0);
            applyDefaultColor();
        } else {
            // onFirstFocus runs before the flag is cleared, so a subclass reading firstFocus there
            // still sees true.
            if (firstFocus) {
                onFirstFocus();
                firstFocus = false;
            }
            // A keyboard shown with SHOW_FORCED stays up until it is hidden explicitly, which the
            // focus-loss branch does.
            inputMethods.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            applyActiveColor();
        }
    }

    private void setCompactLayout(boolean value) {
        InputFieldHolder holder = getHolder();
        // Expanded means a 12sp title and a visible EditText; collapsed means a 14sp title and a
        // hidden EditText.
        if (value) {
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            ((ViewGroup) root).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            holder.editText.setVisibility(View.VISIBLE);
            ((ViewGroup) root).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            // The title's own LayoutParams object is also given to the EditText, so both views
            // share one instance and the margin set here applies to both.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.title.getLayoutParams();
            // The cast binds to density before the multiply. At density 2.625 this gives 2 * 4 = 8
            // px, while the collapsed branch computes 2.5 * 2.625 = 6.56 and truncates it to 6 px.
            lp.setMargins(0, (int) density * 4, 0, 0);
            holder.editText.setLayoutParams(lp);
        } else {
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            holder.editText.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.title.getLayoutParams();
            lp.setMargins(0, (int) (2.5 * density), 0, 0);
            holder.editText.setLayoutParams(lp);
        }
    }

    public void expand() {
        setCompactLayout(true);
        // The focus request triggers onFocusChange, which shows the keyboard and applies the
        // active colour.
        getHolder().editText.requestFocus();
    }

    public void clearError() {
        getHolder().editText.setError(null);
    }

    public void releaseFocus() {
        root.clearFocus();
        applyDefaultColor();
    }

    public InputFieldHolder getHolder() {
        return (InputFieldHolder) root.getTag();
    }

    public String getText() {
        return getHolder().editText.getText().toString();
    }

    public boolean hasFocus() {
        return getHolder().editText.isFocused();
    }

    public void resetFirstFocus() {
        this.firstFocus = true;
    }

    public void requestEditFocus() {
        getHolder().editText.requestFocus();
    }

    public void applyDefaultColor() {
        getHolder().title.setTextColor(getDefaultTextColor());
    }

    public void setInteractive(boolean value) {
        root.setEnabled(value);
        // The edit text follows value, like the root.
        getHolder().editText.setEnabled(value);
    }

    public void setError(String error) {
        getHolder().editText.setError(error);
    }

    /**
     * Recolours the title at once, choosing the active or default colour by whether the EditText
     * has focus.
     */
    public void setHighlighted(boolean value) {
        this.highlighted = value;
        if (hasFocus()) {
            applyActiveColor();
        } else {
            applyDefaultColor();
        }
    }

    public void setNoSuggestionsInput() {
        getHolder().editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    public void applyActiveColor() {
        getHolder().title.setTextColor(getActiveTextColor());
    }

    public void setText(String text) {
        getHolder().editText.setText(text);
    }

    public void setTitle(int titleRes) {
        getHolder().title.setText(titleRes);
    }

    public void setTextCompact(String text) {
        getHolder().editText.setText(text);
        // Unlike setText, this also collapses or expands the field by whether the new text is
        // empty; null or "" collapses it.
        setCompactLayout(!TextUtils.isEmpty(text));
    }

    public void setVisibility(int visibility) {
        root.setVisibility(visibility);
    }

    /**
     * Holds the views of an input field.
     */
    public static class InputFieldHolder {

        public EditText editText;
        public TextView title;
        public ImageView actionButton;
    }
}
