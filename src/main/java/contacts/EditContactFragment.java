package contacts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.lifecycle.ViewModelProvider;

import app.topbar.ChildAwareFragment;

import com.bravaren.manycam.R;

import com.bravaren.manycam.ui.widgets.InputField;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Objects;

import app.contacts.Contact;
import app.functional.Optional;
import app.contacts.OperationResult;

public class EditContactFragment extends ChildAwareFragment {
    private ContactEditViewModel viewModel;
    private View maskView;
    private ProgressBar progressBar;
    private InputField identifierField;
    private InputField nameField;
    private boolean saving = false;
    private Disposable pendingRequest;
    private int contactIndex;

    @Override
    public String getScreenName() {
        return "edit_contact_fragment";
    }

    /**
     * Does nothing; it only exists so taps on the mask are swallowed while saving.
     */
    private static void onMaskClicked(View view) {
    }

    private void clearFields() {
        identifierField.releaseFocus();
        nameField.releaseFocus();
    }

    private void onBackClicked(View view) {
        // Back goes through the same path as the blocking check: it cancels the saving state
        // first, otherwise dismisses.
        isBlocking();
    }

    private void onDoneClicked(View v) {
        saveContact();
    }

    private void onRootClicked(View view) {
        clearFields();
    }

    private void onSaveResult(OperationResult result) {
        setSaving(false);
        if (result.isSuccess()) {
            // An error is shown only when its data carries a message key; other failures just end
            // the saving state.
            dismiss();
        } else if (result.isError() && result.getData().containsKey("message")) {
            final Object message = result.getData().get("message");
            showToast(Objects.requireNonNull(message).toString());
        }
    }

    private void onSaveError(Throwable th) {
        setSaving(false);
        showToast(th.getLocalizedMessage());
    }

    private void saveContact() {
        final String userDisplayNameValue = nameField.getText();
        // An empty name marks the field with an error and sends no request.
        if (TextUtils.isEmpty(userDisplayNameValue)) {
            nameField.setError(getString(R.string.err_contact_name_empty));
            return;
        }

        setSaving(true);
        // Results are delivered on the main thread so the views may be touched in the
        // callbacks.
        pendingRequest = viewModel.updateName(userDisplayNameValue)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSaveResult, this::onSaveError);
    }

    @Override
    public boolean isBlocking() {
        if (saving) {
            // While saving, the progress UI is only hidden; the pending request keeps running
            // until onPause.
            setSaving(false);
        } else {
            dismiss();
        }
        // Always true, so the back event never passes on past this fragment.
        return true;
    }

    private void setSaving(boolean value) {
        saving = value;

        progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        maskView.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public void setContactIndex(int index) {
        this.contactIndex = index;
        // Before onCreateView the view model is missing; the index is stored and loaded there.
        if (Objects.nonNull(viewModel)) {
            viewModel.loadContact(contactIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreChildren(savedInstanceState);

        // Scoped to the activity, so the loaded contact is shared with other screens of that
        // activity.
        viewModel = new ViewModelProvider(requireActivity()).get(ContactEditViewModel.class);

        View view = inflater.inflate(R.layout.edit_contact_fragment_layout, container, false);
        view.findViewById(R.id.button_back).setOnClickListener(this::onBackClicked);
        view.findViewById(R.id.button_done).setOnClickListener(this::onDoneClicked);

        view.setOnClickListener(this::onRootClicked);

        identifierField = new InputField(requireActivity(),
                view.findViewById(R.id.contact_identifier), R.string.fld_title_user_name);
        identifierField.setInteractive(false);
        nameField = new InputField(requireActivity(),
                view.findViewById(R.id.contact_name), R.string.fld_title_contact_name);

        progressBar = view.findViewById(R.id.progress_bar);
        maskView = view.findViewById(R.id.mask);
        maskView.setOnClickListener(EditContactFragment::onMaskClicked);

        viewModel.loadContact(contactIndex);
        viewModel.getResultData().observe(getViewLifecycleOwner(), this::onContactLoaded);

        return view;
    }

    private void onContactLoaded(Optional<Contact> contact) {
        final String nameValue = contact.isPresent() ? contact.get().getDisplayName() : null;
        nameField.setTextCompact(nameValue);

        if (contact.isPresent()) {
            Contact contactRecord = contact.get();
            // Shows the user name when present, otherwise the email, with a matching title.
            if (!TextUtils.isEmpty(contactRecord.getUserName())) {
                identifierField.setTitle(R.string.fld_title_user_name);
                identifierField.setTextCompact(contactRecord.getUserName());
            } else {
                identifierField.setTitle(R.string.fld_title_email_address);
                identifierField.setTextCompact(contactRecord.getEmail());
            }
        } else {
            identifierField.setTextCompact(null);
        }

        identifierField.setInteractive(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing drops the request so its callbacks cannot touch views afterwards.
        setSaving(false);

        if (Objects.nonNull(pendingRequest)) {
            pendingRequest.dispose();
            pendingRequest = null;
        }
    }
}
