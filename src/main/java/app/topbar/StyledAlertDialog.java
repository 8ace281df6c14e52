/*
 * Dialog fragment with accept and cancel buttons on a transparent window. Accept runs an optional
 * action and then dismisses; cancel only dismisses.
 */
package app.topbar;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.bravaren.manycam.R;

public class StyledAlertDialog extends AppCompatDialogFragment {
  private Runnable positiveAction;

  private void onAcceptClicked(View view) {
    accept();
  }

  private void onCancelClicked(View view) {
    cancel();
  }

  private void accept() {
    // The action runs before dismissal; with none set, accept behaves like cancel.
    if (positiveAction != null) positiveAction.run();
    dismiss();
  }

  private void cancel() {
    dismiss();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.styled_alert_dialog_layout, container);
    ((TextView) root.findViewById(R.id.accept_button)).setOnClickListener(this::onAcceptClicked);
    ((TextView) root.findViewById(R.id.cancel_button)).setOnClickListener(this::onCancelClicked);
    // requireDialog throws IllegalStateException if the fragment is not shown as a dialog.
    Window window = requireDialog().getWindow();
    if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    return root;
  }

  /**
   * The action is held only in memory, so after the fragment is recreated it is null until set
   * again.
   */
  public void setPositiveAction(Runnable positiveAction) {
    this.positiveAction = positiveAction;
  }
}
