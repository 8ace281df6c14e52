/*
 * Adapts a button's checked-state change to CheckedCallback, adding the position fixed at
 * construction so one callback can serve many rows and tell them apart.
 */
package checkbox;

import android.widget.CompoundButton;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    final CheckedCallback callback;
    final int position;

    public CheckedChangeHandler(CheckedCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean checked) {
        callback.onChecked(position, view, checked);
    }

    public interface CheckedCallback {
        void onChecked(int position, CompoundButton v, boolean checked);
    }
}
