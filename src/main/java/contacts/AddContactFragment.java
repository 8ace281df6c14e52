/*
 * Screen for sending a contact request and for managing pending requests. The first tab sends a
 * request to an existing user, found either by email address or by a tag such as "sam#0042". The
 * second tab sends an email invite. Typed text is checked on every change to enable the send
 * button, and checked again on submit before ContactViewModel.createContact or deleteRequest is
 * called. Each returned Single is observed on the main thread. The activity-scoped
 * ContactViewModel supplies the pending-request cursor, its count, the expanded flag and the
 * connection state, which are observed only while a view exists.
 */
package contacts;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.topbar.ChildAwareFragment;
import app.topbar.StyledAlertDialog;

import api.ConnectionState;
import app.contacts.OperationResult;

import com.google.android.material.tabs.TabLayout;
import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.widgets.ActionButton;
import com.bravaren.manycam.ui.widgets.InputField;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Objects;
import java.util.regex.Pattern;

public class AddContactFragment extends ChildAwareFragment {

    /**
     * Matches any non-empty text followed by '#' and exactly four digits, such as "sam#0042".
     * Because matches() must cover the whole string, "sam#00421" and "#0042" both fail.
     */
    private static final Pattern discriminatorPattern = Pattern.compile(".+#\\d{4}");

    private ContactViewModel viewModel;
    private ActionButton sendRequestButton;
    private TextView sendRequestButtonText;
    private TabLayout tabLayout;
    private InputField emailField;
    private InputField nameField;
    private View nameDivider;
    private TextView headerText;
    private PendingRequestsAdapter adapter;
    private ProgressBar progressBar;
    // pending requests views
    private View maskView;
    private View pendingRequests;
    private TextView pendingRequestsTitle;
    private RecyclerView recyclerView;
    private StyledAlertDialog confirmDeleteDialog;
    // state
    private Disposable requestSubscription;
    /**
     * True from submitting or deleting until the result arrives. isBlocking uses it to cancel the
     * loading display instead of closing the screen.
     */
    private boolean loading = false;
    // contact avatar colors
    private int[] backgroundColors;
    private int[] textColors;

    private void setRecyclerVisible(Boolean visible) {
        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Any state other than Connected, including null, shows the connecting text in place of the
     * title.
     */
    private void updateConnectionStatus(ConnectionState state) {
        headerText.setText(state == ConnectionState.Connected ?
                R.string.frg_title_add_new_contact :
                R.string.socket_connection_status_connecting);
    }

    private void submitContact() {
        int position = tabLayout.getSelectedTabPosition();
        boolean isInvite = position == 1;
        boolean canSubmit = true;
        boolean isEmail = false;
        var contactName = nameField.getText().trim();
        var text = emailField.getText().trim();
        if (isInvite) {
            isEmail = Patterns.EMAIL_ADDRESS.matcher(text).matches();
            canSubmit = isEmail;
            if (!isEmail) {
                emailField.setError(getString(R.string.err_invalid_email));
                emailField.expand();
            }
        } else {
            if (text.length() == 0) {
                emailField.setError(getString(R.string.err_invalid_email));
                emailField.expand();
                canSubmit = false;
            } else {
                isEmail = Patterns.EMAIL_ADDRESS.matcher(text).matches();
            }
        }
        if (canSubmit) {
            // clearFields only drops focus. The typed text stays until handleAddResult sees
            // success.
            clearFields();
            setLoading(true);
            var email = isEmail ? text : null;
            var name = isEmail ? contactName : null;
            var discriminatorText = isEmail ? null : text;
            // The returned subscription replaces any earlier one, which is disposed first; only the
            // latest is disposed in onPause.
            if (requestSubscription != null) {
                requestSubscription.dispose();
            }
            requestSubscription = viewModel.createContact(name, email, discriminatorText).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onSubmitResult, this::onSubmitError);
        }
    }

    /**
     * On success both fields are emptied and the screen closes. On an error whose data has a
     * "message" entry, that text is shown. Any other result shows nothing here.
     */
    private void handleAddResult(OperationResult result) {
        if (result.isSuccess()) {
            nameField.setText(null);
            emailField.setText(null);
            dismiss();
        } else if (result.isError() && result.hasData()) {
            var data = result.getData();
            if (data.containsKey("message")) {
                showToast(Objects.requireNonNull(data.get("message")).toString());
            }
        }
    }

    /**
     * Relies on the ids set in onCreateView equalling tab positions, so id 1 here is the same tab
     * as selected position 1 in submitContact and validateInput.
     */
    private void onTabChanged(TabLayout.Tab tab) {
        sendRequestButtonText.setText(tab.getId() == 0 ? R.string.add_contact : R.string.invite_contact);
        boolean isInviteAction = tab.getId() == 1;
        emailField.setTitle(isInviteAction ? R.string.fld_title_email_address : R.string.fld_title_for_add_existing);
        // The current text is written back through setText so it survives the title change; the
        // name field, by contrast, is always emptied.
        emailField.setText(emailField.getText());
        emailField.releaseFocus();
        emailField.clearError();
        nameField.setText(null);
        nameField.releaseFocus();
    }

    /**
     * The mask covers the screen while loading, and its click listener swallows taps so nothing
     * beneath can be used.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        maskView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Each LiveData is bound to the view lifecycle, so its observer is removed when the view is
     * destroyed.
     */
    private void observeViewModel() {
        viewModel.getCountData().observe(getViewLifecycleOwner(), this::onPendingCountChanged);
        viewModel.getCursorData().observe(getViewLifecycleOwner(), this::onCursorChanged);
        viewModel.getExpandedData().observe(getViewLifecycleOwner(), this::setRecyclerVisible);
        viewModel.getConnectionData().observe(getViewLifecycleOwner(), this::updateConnectionStatus);
    }

    /**
     * Runs on every text change. Example: on tab 0, "sam#0042" enables the button through the tag
     * pattern. On tab 1 the same text leaves it disabled, because only an email is accepted.
     */
    private void validateInput(CharSequence text) {
        var isEmail = Patterns.EMAIL_ADDRESS.matcher(text).matches();
        if (tabLayout.getSelectedTabPosition() == 0) {
            var isDiscriminator = discriminatorPattern.matcher(text).matches();
            sendRequestButton.setEnabled(isEmail || isDiscriminator);
        } else {
            sendRequestButton.setEnabled(isEmail);
        }
    }

    /**
     * The dialog is created once and reused. Its positive action is replaced on each show, so it
     * deletes the row most recently tapped. The isAdded check stops a second tap from showing it
     * twice.
     */
    private void showDeleteConfirm(int localContactId) {
        if (confirmDeleteDialog == null) {
            confirmDeleteDialog = new StyledAlertDialog();
        }
        if (!confirmDeleteDialog.isAdded()) {
            confirmDeleteDialog.setPositiveAction(() -> onDeleteConfirmed(localContactId));
            confirmDeleteDialog.show(getParentFragmentManager(), "ConfirmDeleteDialog");
        }
    }

    private void clearFields() {
        emailField.releaseFocus();
        nameField.releaseFocus();
    }

    /**
     * Shares requestSubscription with submitContact, so starting a delete disposes any add still
     * running, and the reverse.
     */
    private void deletePendingRequest(final int localContactId) {
        setLoading(true);
        if (requestSubscription != null) {
            requestSubscription.dispose();
        }
        requestSubscription = viewModel.deleteRequest(localContactId).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDeleteResult,
                        this::onDeleteError);
    }

    /**
     * A result with isError but no "message" key only ends loading.
     */
    private void onDeleteResult(OperationResult result) {
        if (result.isError() && result.getData().containsKey("message")) {
            showToast(Objects.requireNonNull(result.getData().get("message")).toString());
        }
        setLoading(false);
    }

    private void onDeleteError(Throwable throwable) {
        showToast(throwable.getLocalizedMessage());
        setLoading(false);
    }

    private static void onMaskClick(View v) {
        // consume click
    }

    private void onDeleteConfirmed(int localContactId) {
        deletePendingRequest(localContactId);
    }

    /**
     * Back goes through isBlocking, so while loading it only hides the progress and mask;
     * otherwise it closes the screen.
     */
    private void onBackClick(View v) {
        isBlocking();
    }

    private void onRootClick(View v) {
        clearFields();
    }

    private void onSendClick(View v) {
        submitContact();
    }

    private void onPendingTitleClick(View v) {
        viewModel.toggleExpanded();
    }

    private void onExpandClick(View v) {
        viewModel.toggleExpanded();
    }

    private void onSubmitResult(OperationResult result) {
        handleAddResult(result);
        setLoading(false);
    }

    private void onSubmitError(Throwable error) {
        showToast(error.getLocalizedMessage());
        setLoading(false);
    }

    /**
     * Hides the whole pending section when the count is 0, and inserts the count into the title
     * string otherwise.
     */
    private void onPendingCountChanged(Integer count) {
        pendingRequests.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        pendingRequestsTitle.setText(getString(R.string.title_pending_requests, count));
    }

    /**
     * The adapter only holds the cursor. ContactViewModel.setCursor closes the previous cursor
     * after publishing the new one.
     */
    private void onCursorChanged(Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    /**
     * Returns true from both branches.
     */
    @Override
    public boolean isBlocking() {
        boolean blocking;
        if (loading) {
            setLoading(false);
            blocking = true;
        } else {
            dismiss();
            blocking = true;
        }
        return blocking;
    }

    /**
     * viewModel is null before onCreateView and after onDestroyView, so observing starts here only
     * while a view exists. onCreateView covers the case where the fragment is already active.
     */
    @Override
    public void activate() {
        super.activate();
        if (viewModel != null) {
            observeViewModel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreChildren(savedInstanceState);
        backgroundColors = getResources().getIntArray(R.array.contact_background_colors);
        textColors = getResources().getIntArray(R.array.contact_text_colors);
        // Scoped to the activity, so any fragment asking the same activity gets this instance and
        // its cursor, and it outlives this view.
        viewModel = new ViewModelProvider(requireActivity()).get(ContactViewModel.class);
        View root = inflater.inflate(R.layout.add_contact_fragment_layout, container, false);
        root.findViewById(R.id.button_back).setOnClickListener(this::onBackClick);
        root.setOnClickListener(this::onRootClick);
        sendRequestButton = new ActionButton(root.findViewById(R.id.send_request_button));
        sendRequestButton.setOnClickListener(this::onSendClick);
        // Stays disabled until validateInput sees valid text.
        sendRequestButton.setEnabled(false);
        sendRequestButtonText = root.findViewById(R.id.send_request_button_text);
        tabLayout = root.findViewById(R.id.tab_layout);
        // Tab ids equal their positions, which onTabChanged relies on.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_existing).setId(0));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_invite).setId(1));
        headerText = root.findViewById(R.id.header_text);
        emailField = new InputField(requireActivity(), root.findViewById(R.id.contact_identifier), R.string.fld_title_email_address);
        emailField.getHolder().editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.getHolder().editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateInput(s);
                // On tab 0 the name field appears only once the text contains "@", since a name is
                // sent only together with an email. On tab 1 it is always shown.
                if (tabLayout.getSelectedTabPosition() == 0) {
                    boolean showName = s.toString().contains("@");
                    nameField.setVisibility(showName ? View.VISIBLE : View.GONE);
                    nameDivider.setVisibility(showName ? View.VISIBLE : View.GONE);
                } else {
                    nameField.setVisibility(View.VISIBLE);
                    nameDivider.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignore
            }
        });
        // Created after the watcher is attached. The watcher reads nameField only when text
        // changes, and by then it is set.
        nameField = new InputField(requireActivity(), root.findViewById(R.id.contact_name), R.string.fld_title_contact_name);
        nameDivider = root.findViewById(R.id.contact_name_divider);
        progressBar = root.findViewById(R.id.progress_bar);
        maskView = root.findViewById(R.id.mask);
        maskView.setOnClickListener(AddContactFragment::onMaskClick);
        pendingRequests = root.findViewById(R.id.pending_requests);
        pendingRequestsTitle = root.findViewById(R.id.pending_requests_list_title);
        pendingRequestsTitle.setOnClickListener(this::onPendingTitleClick);
        var expandButton = root.findViewById(R.id.expand_pending_requests);
        expandButton.setOnClickListener(this::onExpandClick);
        adapter = new PendingRequestsAdapter();
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        // A vertical, non-reversed list.
        recyclerView.setLayoutManager(new LinearLayoutManager(null, RecyclerView.VERTICAL, false));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onTabChanged(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // nothing to do here
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // nothing to do here
            }
        });
        // The tab listener was added after the tabs, so onTabChanged is called directly to set tab
        // 0's initial button text, field title and cleared fields.
        var defaultTab = Objects.requireNonNull(tabLayout.getTabAt(0));
        tabLayout.selectTab(defaultTab);
        onTabChanged(defaultTab);
        if (isActive()) {
            observeViewModel();
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that activate skips observing until the next onCreateView.
        viewModel = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops focus, hides loading and cancels the running request, so no
        // result callback reaches the views afterwards.
        clearFields();
        setLoading(false);
        if (requestSubscription != null) {
            requestSubscription.dispose();
            requestSubscription = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-runs activate, which observes the view model again when a view exists.
        activate();
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "add_new_contact_fragment";
    }

    /**
     * Reads cursor column 0 as the local contact id and column 1 as the display name.
     */
    private class PendingRequestsAdapter extends RecyclerView.Adapter<PendingRequestViewHolder> {

        private Cursor cursor;

        @Override
        public void onBindViewHolder(@NonNull PendingRequestViewHolder holder, int position) {
            // If the cursor cannot move to the position, the holder keeps whatever it showed
            // before.
            if (cursor.moveToPosition(position)) {
                var localId = cursor.getInt(0);
                var name = cursor.getString(1);
                holder.localContactId = localId;
                holder.nameText.setText(name);
                // Both colors are picked by passing the local id to TextUtil.getCyclic, together
                // with the arrays loaded in onCreateView.
                holder.photoText.setBackgroundColor(TextUtil.getCyclic(backgroundColors, localId));
                holder.photoText.setTextColor(TextUtil.getCyclic(textColors, localId));
                holder.photoText.setText(TextUtil.initials(name));
            }
        }

        @NonNull
        @Override
        public PendingRequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            var view = LayoutInflater.from(getActivity()).inflate(R.layout.add_contact_pending_request_item, parent, false);
            return new PendingRequestViewHolder(view);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            // Refreshes the whole list, since the new cursor may differ in any row.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null cursor, as before the first LiveData value arrives, gives an empty list.
            return cursor != null ? cursor.getCount() : 0;
        }
    }

    private class PendingRequestViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;
        private final TextView photoText;
        /**
         * Set on every bind, so a recycled holder deletes the row it currently shows.
         */
        private int localContactId;

        public PendingRequestViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.pending_request_contact_name);
            photoText = itemView.findViewById(R.id.default_photo_text);
            itemView.findViewById(R.id.delete_request_button).setOnClickListener(this::onDeleteClick);
        }

        private void onDeleteClick(View v) {
            showDeleteConfirm(localContactId);
        }
    }
}
