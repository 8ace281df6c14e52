/*
 * Stream key input with no action button; the key can be shown as plain text or masked. On first
 * focus it clears the text and shows the key in plain text.
 */
package app.rtmp.target;

import android.app.Activity;
import android.text.InputType;
import android.view.View;

import com.bravaren.manycam.ui.widgets.InputField;

public class StreamKeyField extends InputField {

    public StreamKeyField(Activity activity, View root, int title) {
        super(activity, root, title);

        getHolder().actionButton.setVisibility(View.GONE);
    }

    @Override
    protected void onFirstFocus() {

        // clear field

        getHolder().editText.setText("");
        revealKey();
    }

    public void maskKey() {
        // Masks only while the inherited firstFocus flag is set; otherwise the input type is left
        // as it is.
        if (firstFocus) {
            getHolder().editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    public void revealKey() {
        getHolder().editText.setInputType(InputType.TYPE_CLASS_TEXT);
    }
}
