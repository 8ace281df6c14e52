/*
 * Password input that starts masked and uses the action button as a show/hide toggle. The
 * constructor masks the text, shows the button and wires it to onRootClick. A click switches the
 * input type between password and visible password, flips passwordHidden and refreshes the icon.
 * passwordHidden is the one piece of state that the mask, the icon and resetToMasked keep in step.
 */
package app.rtmp.target;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.widgets.InputField;

public class PasswordField extends InputField {

    /**
     * True while the text is masked; updateToggleIcon picks the icon from it.
     */
    private boolean passwordHidden = true;

    public PasswordField(Activity activity,View root, int title) {
        super(activity, root, title);

        maskText();

        getHolder().actionButton.setVisibility(View.VISIBLE);
        getHolder().editText.setSelectAllOnFocus(true);

        updateToggleIcon();

        getHolder().actionButton.setOnClickListener(this::onRootClick);
    }

    private void maskText() {
        EditText passwordField = getHolder().editText;

        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Puts the cursor after the last character, e.g. at position 8 for an 8-character
        // password.
        passwordField.setSelection(passwordField.getText().length());
    }

    private void updateToggleIcon() {
        if (passwordHidden) {
            getHolder().actionButton.setImageResource(R.drawable.ic_hide_password);
        }
        else {
            getHolder().actionButton.setImageResource(R.drawable.ic_show_password);
        }
    }

    private void unmaskText() {
        EditText passwordField = getHolder().editText;

        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        passwordField.setSelection(passwordField.getText().length());
    }

    private void onRootClick(View v) {

        if (passwordHidden) {
            unmaskText();
        }
        else {
            maskText();
        }

        // Flipped only after the input type change, so the branch above acts on the old state.
        passwordHidden = !passwordHidden;

        updateToggleIcon();
    }

    @Override
    protected void onFirstFocus() {

        // clear field and show the toggle icon

        getHolder().editText.setText("");
        showToggle();
    }

    public void hideToggle() {
        getHolder().actionButton.setVisibility(View.GONE);
    }

    public void showToggle() {
        getHolder().actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Forces the masked state whatever the current one is, so the flag, icon and input type agree
     * again.
     */
    public void resetToMasked() {
        passwordHidden = true;
        maskText();
        updateToggleIcon();
    }
}
