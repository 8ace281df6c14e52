/*
 * Builds the dialog for adding or editing an IP camera. A null camera means add mode, which sets
 * the add title, leaves the fields empty and disables Remove. All three buttons act on the dialog
 * captured by show. Remove and Done change the store, then call onSaved before closing.
 */
package ipcamera;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravaren.manycam.R;

import app.media.StringUtils;

public class CameraEditDialog extends AlertDialog.Builder {
    /**
     * Assigned only in show(); the button handlers dismiss through it, so the builder must be
     * shown through this override.
     */
    private AlertDialog dialog;

    protected CameraEditDialog(
        Context context,
        final IpCameraStore cameraStore,
        final IpCameraStore.IpCamera camera,
        final CameraEditDialog.OnSavedListener onSaved
                              ) {
        super(context);
        final LayoutInflater factory = LayoutInflater.from(context);
        final View dialogContent = factory.inflate(
            R.layout.ipcs_edit_camera_dialog,
            null
                                                  );

        setView(dialogContent);

        ((TextView) dialogContent.findViewById(R.id.title_view)).setText(
            camera == null ? R.string.add_camera_title : R.string.edit_camera_title
                                                                        );

        final EditText name = dialogContent.findViewById(R.id.name);
        final EditText url = dialogContent.findViewById(R.id.url);
        final EditText login = dialogContent.findViewById(R.id.login);
        final EditText password = dialogContent.findViewById(R.id.password);

        if (camera != null) {
            name.setText(camera.getName());
            url.setText(camera.getUrl());
            login.setText(camera.getLogin());
            password.setText(camera.getPassword());
        }
        Button removeBtn = dialogContent.findViewById(R.id.button_remove);
        if (camera == null) {
            removeBtn.setEnabled(false);
        }
        Button cancelBtn = dialogContent.findViewById(R.id.button_cancel);
        Button doneBtn = dialogContent.findViewById(R.id.button_done);

        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The button is disabled in add mode, so this check only matters if it is clicked
                // anyway; the dialog closes in both cases.
                if (camera != null) {
                    cameraStore.removeCamera(camera);
                    onSaved.onSaved();
                }
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.dismiss();
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                saveCamera(
                    context,
                    name,
                    url,
                    login,
                    password,
                    camera,
                    cameraStore,
                    onSaved
                          );
            }
        });
    }

    /**
     * Name and URL must be non-empty, and both are checked before returning, so each empty field
     * shows its own error and the dialog stays open. Login and password are taken as typed and may
     * be empty. On success it updates the given camera or adds a new one, notifies the listener
     * and closes the dialog.
     */
    private void saveCamera(
        Context context,
        final EditText name,
        final EditText url,
        final EditText login,
        final EditText password,
        final IpCameraStore.IpCamera camera,
        final IpCameraStore cameraStore,
        final CameraEditDialog.OnSavedListener onSaved
                           ) {
        final String nameText = name.getText().toString();
        boolean hasErrors = false;
        if (StringUtils.isEmpty(nameText)) {
            name.setError(context.getString(R.string.should_not_be_empty));
            hasErrors = true;
        }

        final String urlText = url.getText().toString();
        if (StringUtils.isEmpty(urlText)) {
            url.setError(context.getString(R.string.should_not_be_empty));
            hasErrors = true;
        }

        if (hasErrors) {
            return;
        }

        final String loginText = login.getText().toString();
        final String passwordText = password.getText().toString();

        // Editing changes the existing object in place, so the store's list keeps the same entry
        // at the same position.
        if (camera != null) {
            cameraStore.updateCamera(
                camera,
                nameText,
                urlText,
                loginText,
                passwordText
                                    );
        } else {
            cameraStore.addCamera(
                nameText,
                urlText,
                loginText,
                passwordText
                                 );
        }
        onSaved.onSaved();
        dialog.hide();
        dialog.dismiss();
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();
        return dialog;
    }

    public interface OnSavedListener {
        void onSaved();
    }
}
