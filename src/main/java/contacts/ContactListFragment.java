/*
 * Shows the contact list as a RecyclerView backed by a Cursor from the activity-scoped
 * ContactListViewModel, and sends each row action (call, edit, ban, unban, delete, accept, reject)
 * to that view model as an Rx stream. Every action first shows a blocking mask through
 * setLoading(true) and keeps its Disposable in actionSubscription. Its success or error callback
 * then runs on the main thread, clears the mask and toasts any error message. LiveData from the
 * view model drives cursor swaps, single-row refreshes and the header text. Observation starts in
 * onCreateView when the fragment is active, or later in activate. Child screens are found or
 * created in the parent fragment manager and shown with addChild.
 */
package contacts;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.topbar.ChildAwareFragment;
import app.topbar.StyledAlertDialog;

import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.widgets.TitledContextMenu;

import app.call.VideoCallManager;
import app.contacts.CallRecord;
import app.contacts.CallResult;
import api.ConnectionState;
import app.contacts.ContactStatus;
import app.contacts.OperationResult;
import app.di2.Injector;
import app.logging.LoggerFacade;
import app.media.FragmentHelper;
import app.screen.ScreenHelper;
import app.session.AnalyticsEvents;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ui.settings.ProfileFragment;

import java.util.Objects;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for the full notifyDataSetChanged refreshes used by swapCursor,
 * refreshItem and onConnectionStateChanged.
 */
@SuppressLint("NotifyDataSetChanged")
public class ContactListFragment extends ChildAwareFragment {

    private static final String TAG = "ContactListFragment";
    /**
     * Each of these keys is used twice: as the findOrCreate tag for a child fragment, and as the
     * Bundle key under which onSaveInstanceState stores that child's container id.
     */
    private static final String ADD_CONTACT_FRAGMENT_ID = "add_contact_fragment_id";
    private static final String EDIT_CONTACT_FRAGMENT_ID = "edit_contact_fragment_id";
    private static final String EDIT_PROFILE_FRAGMENT_ID = "edit_profile_fragment_id";
    private static final String EDIT_MESSAGE_LIST_FRAGMENT_ID = "edit_message_list_fragment_id";

    /**
     * Pixel width of the context menu, read once in the constructor. showContextMenu uses it to
     * align the menu with the right screen edge.
     */
    private final int menuWidth;

    /**
     * Filled by Injector.inject in the constructor. startCall checks isBusy before asking for a
     * call id, and onCallStarted passes the id to startCall here.
     */
    @Inject VideoCallManager contactsRepository;
    @Inject ScreenHelper sessionStore;

    private ContactAdapter adapter;

    @Inject Resources resources;
    private RecyclerView recyclerView;
    /**
     * Holds the subscription of the latest single-shot action so that onPause can dispose it; each
     * new action overwrites this field.
     */
    private Disposable actionSubscription;
    /**
     * Kept apart from actionSubscription so a swipe refresh and a row action can be pending at the
     * same time without replacing each other.
     */
    private Disposable contactsRefreshSubscription;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private TitledContextMenu contextMenu;
    private ContactListViewModel viewModel;
    private AddContactFragment addContactFragment;
    private EditContactFragment editContactFragment;
    private TextView headerText;
    private ProfileFragment editProfileFragment;
    private MessageListFragment editMessageListFragment;
    /**
     * Mirrors the mask visibility set in setLoading; isBlocking reads it to turn a back press into
     * dismissing the mask.
     */
    private boolean maskVisible;
    private View maskView;
    private ProgressBar progressBar;
    /**
     * Loaded in onCreateView and indexed cyclically by contact index, so the same contact always
     * gets the same avatar colours.
     */
    private int[] contactBackgroundColors;
    private int[] contactTextColors;
    /**
     * Created lazily on the first delete request and reused after that.
     */
    private StyledAlertDialog confirmDeleteDialog;

    /**
     * Injection has to come first because menuWidth reads the injected resources field, which is
     * still null until Injector.inject runs.
     */
    public ContactListFragment() {
        Injector.inject(this);
        menuWidth = resources.getDimensionPixelSize(R.dimen.context_menu_width);
    }

    /**
     * Does nothing on purpose: giving the mask a click listener makes it clickable, so taps made
     * while loading are consumed instead of reaching the list underneath.
     */
    private static void onMaskClick(View v) {
    }

    private void onCloseClick(View v) {
        closeSelf();
    }

    private void onSearchClick(View v) {
        onSearch();
    }

    private void onShowMyDetailsClick(View v) {
        openEditProfile();
    }

    private void onAddContactClick(View v) {
        openAddContact();
    }

    private void onNoContactsClick(View v) {
        openAddContact();
    }

    private void onRootClick(View v) {
        contextMenu.hide();
    }

    private void onListClick(View v) {
        contextMenu.hide();
    }

    private void onCallMenuClick(int contactId, View v) {
        startCall(contactId);
    }

    /**
     * Hides the menu, then refuses with a toast while contactsRepository reports busy. Otherwise
     * it shows the mask and asks the view model for a call id; on success onCallStarted hands the
     * contactId and that id to contactsRepository.startCall.
     */
    private void startCall(int contactId) {
        contextMenu.hide();

        if (contactsRepository.isBusy()) {
            showToast(resources.getString(R.string.msg_stop_other_outputs));
            return;
        }

        setLoading(true);
        actionSubscription = viewModel.requestCall(contactId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        callId -> onCallStarted(contactId, callId),
                        this::onCallError
                );
    }

    private void onEditMenuClick(int contactIndex, View v) {
        openEditContact(contactIndex);
    }

    /**
     * Adds the edit screen as a child and gives it the row's contactIndex; it does not use the
     * contactId.
     */
    private void openEditContact(int contactIndex) {
        contextMenu.hide();
        addChild(editContactFragment);
        editContactFragment.setContactIndex(contactIndex);
    }

    private void onBanMenuClick(int contactIndex, View v) {
        startBanContact(contactIndex);
    }

    /**
     * Same flow as the other row actions: mask on, view model request, then onBanResponse or
     * onBanError on the main thread turns the mask off.
     */
    private void startBanContact(int contactIndex) {
        setLoading(true);
        actionSubscription = viewModel.banContact(contactIndex)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onBanResponse,
                        this::onBanError
                );
    }

    private void onDeleteMenuClick(int contactIndex, View v) {
        confirmDeleteContact(contactIndex);
    }

    /**
     * The isAdded check stops a second tap from showing the dialog twice. If the dialog is already
     * up, its positive action is not replaced, so the index from the later tap is ignored.
     */
    private void confirmDeleteContact(int contactIndex) {
        contextMenu.hide();
        if (confirmDeleteDialog == null) {
            confirmDeleteDialog = new StyledAlertDialog();
        }
        if (!confirmDeleteDialog.isAdded()) {
            // The index is captured in the lambda now. The deletion only starts if the user
            // confirms, through performDeleteContact.
            confirmDeleteDialog.setPositiveAction(() -> performDeleteContact(contactIndex));
            confirmDeleteDialog.show(getParentFragmentManager(), "ConfirmDeleteDialog");
        }
    }

    private void performDeleteContact(int contactIndex) {
        startDeleteContact(contactIndex);
    }

    /**
     * Delete request sent through the view model; this runs only from the confirmed dialog action.
     */
    private void startDeleteContact(int contactIndex) {
        setLoading(true);
        actionSubscription = viewModel.deleteContact(contactIndex)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onDeleteResponse,
                        this::onDeleteError
                );
    }

    private void onUnbanMenuClick(int contactIndex, View v) {
        startUnblockContact(contactIndex);
    }

    private void startUnblockContact(int contactIndex) {
        setLoading(true);
        actionSubscription = viewModel.unblockContact(contactIndex)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onUnblockResponse,
                        this::onUnblockError
                );
    }

    /**
     * Starts from the accept button of a pending_in row, with the same mask and subscription
     * handling as the other actions.
     */
    private void startAcceptContact(int contactIndex) {
        setLoading(true);
        actionSubscription = viewModel.acceptContact(contactIndex)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onAcceptResponse,
                        this::onAcceptError
                );
    }

    /**
     * A result that completes but reports isError shows the "message" entry from its data map when
     * that key exists. requireNonNull throws if the key maps to null. Any other result only clears
     * the mask; transport failures go to onAcceptError instead.
     */
    private void onAcceptResponse(OperationResult result) {
        setLoading(false);
        if (result.isError() && result.getData().containsKey("message")) {
            showToast(Objects.requireNonNull(result.getData().get("message")).toString());
        }
    }

    /**
     * Stream failure: the throwable's localized message is toasted and the mask is cleared.
     */
    private void onAcceptError(Throwable t) {
        showToast(t.getLocalizedMessage());
        setLoading(false);
    }

    /**
     * Same handling as onAcceptResponse, for the unblock request.
     */
    private void onUnblockResponse(OperationResult result) {
        setLoading(false);
        if (result.isError() && result.getData().containsKey("message")) {
            showToast(Objects.requireNonNull(result.getData().get("message")).toString());
        }
    }

    private void onUnblockError(Throwable t) {
        showToast(t.getLocalizedMessage());
        setLoading(false);
    }

    /**
     * Same handling as onAcceptResponse, for the ban request.
     */
    private void onBanResponse(OperationResult result) {
        setLoading(false);
        if (result.isError() && result.getData().containsKey("message")) {
            showToast(Objects.requireNonNull(result.getData().get("message")).toString());
        }
    }

    private void onBanError(Throwable t) {
        showToast(t.getLocalizedMessage());
        setLoading(false);
    }

    /**
     * Stops only the swipe spinner; a refresh never turns on the mask, so setLoading is not
     * touched.
     */
    private void onRefreshDone() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Unlike the action errors, this calls Toast directly with LENGTH_LONG rather than showToast.
     */
    private void onRefreshError(Throwable t) {
        refreshLayout.setRefreshing(false);
        Toast.makeText(requireContext(), t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Same handling as onAcceptResponse, for the delete request.
     */
    private void onDeleteResponse(OperationResult result) {
        setLoading(false);
        if (result.isError() && result.getData().containsKey("message")) {
            showToast(Objects.requireNonNull(result.getData().get("message")).toString());
        }
    }

    private void onDeleteError(Throwable t) {
        showToast(t.getLocalizedMessage());
        setLoading(false);
    }

    /**
     * Starts from the reject button of a pending_in row; the result is handled by onRejectResponse
     * or onRejectError.
     */
    private void startRejectContact(int contactIndex) {
        setLoading(true);
        actionSubscription = viewModel.rejectContact(contactIndex)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onRejectResponse,
                        this::onRejectError
                );
    }

    private void onRejectResponse(OperationResult result) {
        setLoading(false);
        if (result.isError() && result.getData().containsKey("message")) {
            showToast(Objects.requireNonNull(result.getData().get("message")).toString());
        }
    }

    private void onRejectError(Throwable t) {
        showToast(t.getLocalizedMessage());
        setLoading(false);
    }

    /**
     * When the view model reports that a profile is still needed, the user is sent to the profile
     * editor instead of the add-contact screen.
     */
    private void openAddContact() {
        contextMenu.hide();
        if (viewModel.needsProfile()) {
            openEditProfile();
        } else {
            addChild(addContactFragment);
        }
    }

    /**
     * Adds the profile editor only if no child is showing, so repeated calls from onResume or the
     * button never stack it on top of another child.
     */
    private void openEditProfile() {
        if (!hasChild()) {
            addChild(editProfileFragment);
        }
    }

    /**
     * Only writes a debug log line; no search happens.
     */
    private void onSearch() {
        LoggerFacade.debug(TAG, String.format("%s::onSearch", TAG));
    }

    private void closeSelf() {
        dismiss();
    }

    /**
     * Back handling, in order: a child fragment gets the press first. Then a visible mask is
     * hidden, then an open context menu is closed. Only if none of these applies does the base
     * class decide. Hiding the mask here does not dispose the pending request, so its callback
     * still runs later.
     */
    @Override
    public boolean isBlocking() {
        if (handleBackPressed()) {
            return true;
        }

        if (maskVisible) {
            setLoading(false);
            return true;
        } else if (contextMenu.isVisible()) {
            contextMenu.hide();
            return true;
        }

        return super.isBlocking();
    }

    /**
     * If the fragment becomes active after its view was built, observation starts here. Otherwise
     * onCreateView starts it, because viewModel is non-null only between onCreateView and
     * onDestroyView.
     */
    @Override
    public void activate() {
        super.activate();
        if (viewModel != null) { // the view model is only set while the view exists
            observeData();
        }
    }

    /**
     * Every loading change also hides the context menu. The mask and the progress bar are always
     * shown or hidden together.
     */
    private void setLoading(boolean isLoading) {
        contextMenu.hide();
        maskVisible = isLoading;
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        maskView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void onCallStarted(int contactId, String callId) {
        setLoading(false);
        contactsRepository.startCall(contactId, callId);
    }

    private void onCallError(Throwable t) {
        setLoading(false);
        showToast(t.getLocalizedMessage());
    }

    /**
     * Observers are bound to the view lifecycle owner, so they are removed automatically in
     * onDestroyView. loadContacts is called after the observers are attached so that the first
     * emission is caught.
     */
    private void observeData() {

        viewModel.contactCount().observe(getViewLifecycleOwner(), this::onContactsChanged);
        viewModel.unreadCount().observe(getViewLifecycleOwner(), this::onUnreadChanged);
        viewModel.connectionState().observe(getViewLifecycleOwner(), this::onConnectionStateChanged);
        viewModel.loadContacts();
    }

    /**
     * Called by the swipe-to-refresh gesture; the spinner is stopped by onRefreshDone or
     * onRefreshError.
     */
    private void refreshContacts() {
        contactsRefreshSubscription = viewModel.refreshAll()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onRefreshDone,
                        this::onRefreshError
                );

    }

    /**
     * The emitted value is not used. Any change pulls a fresh cursor from the view model, and
     * swapCursor closes the old one. A count of 0 shows the empty page and hides the list; any
     * other count does the reverse.
     */
    private void onContactsChanged(Long id) {
        Cursor cursor = viewModel.contactsCursor();
        adapter.swapCursor(cursor);
        boolean isEmpty = cursor.getCount() == 0;
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * A value of -1 makes refreshItem redraw every row; any other value redraws only the row whose
     * contactId matches.
     */
    private void onUnreadChanged(Integer contactId) {
        adapter.refreshItem(contactId);
    }

    /**
     * Connecting and Disconnected both show the connecting text, and Connected restores the title.
     * The full rebind is needed because linked rows read viewModel.isOnline while binding.
     */
    private void onConnectionStateChanged(ConnectionState connState) {
        switch (connState) {
            case Connecting:
            case Disconnected:
                headerText.setText(R.string.socket_connection_status_connecting);
                break;
            case Connected:
                headerText.setText(R.string.frg_title_contacts);
                break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Children are restored before findOrCreate looks them up. The colour arrays must be loaded
     * before the adapter binds. The view model is activity-scoped, so it is shared and survives
     * view recreation. The adapter gets the current cursor at once, so rows show before any
     * LiveData emission arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LoggerFacade.info(TAG, "onCreateView");
        restoreChildren(savedInstanceState);

        contactBackgroundColors = getResources().getIntArray(R.array.contact_background_colors);
        contactTextColors = getResources().getIntArray(R.array.contact_text_colors);

        viewModel = new ViewModelProvider(requireActivity()).get(ContactListViewModel.class);

        View view = inflater.inflate(R.layout.contact_list_fragment_layout, container, false);
        view.setOnClickListener(this::onRootClick);
        view.findViewById(R.id.button_close).setOnClickListener(this::onCloseClick);
        view.findViewById(R.id.button_search).setOnClickListener(this::onSearchClick);
        view.findViewById(R.id.button_show_my_contact_details).setOnClickListener(this::onShowMyDetailsClick);
        view.findViewById(R.id.add_contact_button).setOnClickListener(this::onAddContactClick);
        view.findViewById(R.id.no_contacts_sticker).setOnClickListener(this::onNoContactsClick);
        view.findViewById(R.id.recycler_view_wrapper).setOnClickListener(this::onListClick);

        headerText = view.findViewById(R.id.header_text);

        adapter = new ContactAdapter();
        adapter.swapCursor(viewModel.contactsCursor());

        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(null, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.empty_contact_list_page);

        refreshLayout = view.findViewById(R.id.swipe_refresh_view);
        refreshLayout.setOnRefreshListener(this::refreshContacts);

        // findOrCreate looks each child up by tag in the parent manager, so a recreated view
        // reuses the existing instance. setParent then points that instance at this fragment
        // again.
        addContactFragment = FragmentHelper.findOrCreate(ADD_CONTACT_FRAGMENT_ID, getParentFragmentManager(), AddContactFragment::new);
        addContactFragment.setParent(this);

        editContactFragment = FragmentHelper.findOrCreate(EDIT_CONTACT_FRAGMENT_ID, getParentFragmentManager(), EditContactFragment::new);
        editContactFragment.setParent(this);

        editProfileFragment = FragmentHelper.findOrCreate(EDIT_PROFILE_FRAGMENT_ID, getParentFragmentManager(), ProfileFragment::new);
        editProfileFragment.setParent(this);

        editMessageListFragment = FragmentHelper.findOrCreate(EDIT_MESSAGE_LIST_FRAGMENT_ID, getParentFragmentManager(), MessageListFragment::new);
        editMessageListFragment.setParent(this);

        progressBar = view.findViewById(R.id.progress_bar);

        maskView = view.findViewById(R.id.mask);
        // See onMaskClick: the listener exists only so the mask swallows taps.
        maskView.setOnClickListener(ContactListFragment::onMaskClick);

        contextMenu = new TitledContextMenu(view.findViewById(R.id.context_menu));

        // When the fragment is not active yet, activate starts observation later.
        AnalyticsEvents.reportOpenContacts();
        if (isActive()) {
            observeData();
        }

        return view;
    }

    /**
     * The cursor is released when the fragment is destroyed, not when its view is. The adapter
     * keeps its cursor across onDestroyView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.releaseCursor();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting this to null marks that no view exists, which activate checks before observing.
        viewModel = null;
        LoggerFacade.info(TAG, "onDestroyView");
    }

    /**
     * Both subscriptions are disposed so that no callback touches views after pause. The swipe
     * spinner is reset by hand because its callback will no longer arrive.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (contactsRefreshSubscription != null) {
            contactsRefreshSubscription.dispose();
            contactsRefreshSubscription = null;
        }
        if (actionSubscription != null) {
            actionSubscription.dispose();
            actionSubscription = null;
        }
        refreshLayout.setRefreshing(false);
        contextMenu.hide();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume opens the profile editor again while the view model still requires a
        // profile.
        if (viewModel.needsProfile()) {
            openEditProfile();
        }
    }

    /**
     * Fragment.getId is 0 for a child that was never placed in a container, so only children that
     * were shown have their container id saved under their tag key.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (addContactFragment.getId() != 0) {
            outState.putInt(ADD_CONTACT_FRAGMENT_ID, addContactFragment.getId());
        }
        if (editContactFragment.getId() != 0) {
            outState.putInt(EDIT_CONTACT_FRAGMENT_ID, editContactFragment.getId());
        }
        if (editProfileFragment.getId() != 0) {
            outState.putInt(EDIT_PROFILE_FRAGMENT_ID, editProfileFragment.getId());
        }
        if (editMessageListFragment.getId() != 0) {
            outState.putInt(EDIT_MESSAGE_LIST_FRAGMENT_ID, editMessageListFragment.getId());
        }
    }

    /**
     * Call is added only for linked contacts; Edit and Delete are always added. Ban or Unban
     * appears only for actionable statuses, with Unban for banned ones. The menu is right-aligned,
     * and its top is clamped so it fits on screen. Example: screen height 1920, menu height 400,
     * row at y=1700 gives top = min(1700, 1520) = 1520.
     */
    private void showContextMenu(int contactIndex, int contactId, int top, String name, ContactStatus status) {
        contextMenu.clearItems();
        contextMenu.setTitle(name);

        if (status.isLinked()) {
            contextMenu.addItem(getLayoutInflater(), R.drawable.ic_call_24dp, R.string.ctx_menu_call, v -> onCallMenuClick(contactId, v));
        }
        contextMenu.addItem(getLayoutInflater(), R.drawable.ic_edit_dark, R.string.ctx_menu_edit, v -> onEditMenuClick(contactIndex, v));
        if (status.isActionable()) {
            contextMenu.addItem(
                    getLayoutInflater(),
                    status == ContactStatus.banned ? R.drawable.ic_unblock : R.drawable.ic_block,
                    status == ContactStatus.banned ? R.string.ctx_menu_unban : R.string.ctx_menu_ban,
                    status == ContactStatus.banned ? v -> onUnbanMenuClick(contactIndex, v) : v -> onBanMenuClick(contactIndex, v)
            );
        }
        contextMenu.addItem(getLayoutInflater(), R.drawable.ic_delete, R.string.ctx_menu_delete, view -> onDeleteMenuClick(contactIndex, view));
        contextMenu.measureMenu(sessionStore.getWidth(), sessionStore.getHeight());

        int left = sessionStore.getWidth() - menuWidth;
        top = Math.min(top, sessionStore.getHeight() - contextMenu.getMenuHeight());
        contextMenu.showAt(left, top);
    }

    @Override
    public String getScreenName() {
        return "contact_list_fragment";
    }

    /**
     * The adapter shares one cursor across all rows. Each bind first moves that cursor to the
     * row's position, then reads columns by index: 0 is the contact index, 1 the contact id, 2 the
     * name, 3 the status name, 4 the caller id, 5 the message text, 6 the call JSON, 7 the
     * message-presence value and 8 the unread count.
     */
    private class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.BaseViewHolder> {
        private Cursor cursor;

        /**
         * A null cursor, for example after releaseCursor, means an empty list.
         */
        @Override
        public int getItemCount() {
            if (cursor != null) {
                return cursor.getCount();
            } else {
                return 0;
            }
        }

        /**
         * The view type is the ordinal of the row's ContactStatus. Enum valueOf throws if column 3
         * holds an unknown name. If the move fails, the row falls back to the linked type.
         */
        @Override
        public int getItemViewType(int position) {
            if (cursor.moveToPosition(position)) {
                var status = ContactStatus.valueOf(cursor.getString(3));
                return status.ordinal();
            } else {
                return ContactStatus.linked.ordinal();
            }
        }

        /**
         * The casts rely on onCreateViewHolder mapping the same status groups to the same holder
         * classes, with pending_out and declined sharing one holder. If the move fails, the holder
         * is left unbound.
         */
        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            if (cursor.moveToPosition(position)) {
                var status = ContactStatus.valueOf(cursor.getString(3));

                switch (status) {
                    case linked:
                        bindLinked((LinkedViewHolder) holder);
                        break;
                    case pending_in:
                        bindPendingIn((PendingInViewHolder) holder);
                        break;
                    case pending_out:
                    case declined:
                        bindPendingOut((PendingOutViewHolder) holder);
                        break;
                    case banned:
                        bindBanned((BannedViewHolder) holder);
                        break;
                }
            }
        }

        /**
         * Turns the ordinal back into a status; the default branch maps to the linked layout. Both
         * switches below must stay in step with the casts in onBindViewHolder.
         */
        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            var status = ContactStatus.values()[viewType];

            int layoutId;
            switch (status) {
                case linked:
                default:
                    layoutId = R.layout.contact_list_item_linked;
                    break;
                case pending_in:
                    layoutId = R.layout.contact_list_item_pending_in;
                    break;
                case pending_out:
                case declined:
                    layoutId = R.layout.contact_list_item_pending_out;
                    break;
                case banned:
                    layoutId = R.layout.contact_list_item_banned;
                    break;
            }
            View view = LayoutInflater.from(getActivity()).inflate(layoutId, parent, false);

            switch (status) {
                case linked:
                default:
                    return new LinkedViewHolder(view);
                case pending_in:
                    return new PendingInViewHolder(view);
                case pending_out:
                case declined:
                    return new PendingOutViewHolder(view);
                case banned:
                    return new BannedViewHolder(view);
            }
        }

        /**
         * Reads column 6 at the cursor's current position, so callers must have moved the cursor
         * already. A null column, malformed JSON or a missing "call" object all yield null, since
         * getJSONObject throws JSONException.
         */
        private CallRecord parseCallInfo() {
            String data = cursor.getString(6);
            if (data != null) {
                try {
                    var obj = new JSONObject(data);
                    return CallRecord.fromJson(obj.getJSONObject("call"));
                } catch (JSONException ex) {
                    return null;
                }
            }
            return null;
        }

        /**
         * Example: unread 3 shows the badge and the new-messages text. Unread 1 with a no_reply
         * call record shows the missed-call text in red. Unread 0 with no call record shows the
         * stored message in grey. A column 7 value of 0 always shows the no-messages text.
         */
        private void bindLinked(LinkedViewHolder holder) {
            bindBase(holder);
            var contactIndex = cursor.getInt(0);
            var contactName = cursor.getString(2);

            holder.photoText.setBackgroundColor(TextUtil.getCyclic(contactBackgroundColors, contactIndex));
            holder.photoText.setTextColor(TextUtil.getCyclic(contactTextColors, contactIndex));
            holder.photoText.setText(TextUtil.initials(contactName));
            holder.nameText.setText(contactName);

            // Uses holder.contactId, which bindBase has just set, so bindBase must run first.
            var isOnline = viewModel.isOnline(holder.contactId);
            holder.onlineMarker.setVisibility(isOnline ? View.VISIBLE : View.GONE);
            // Resets the colour on every bind because a recycled holder may still carry the red or
            // blue call colour.
            holder.lowerText.setTextColor(resources.getColor(R.color.contacts_grey));
            if (cursor.getInt(7) == 0) {
                holder.lowerText.setText(R.string.no_messages);
                holder.unreadCountView.setVisibility(View.INVISIBLE);
            } else {
                // Unread messages count
                int unread = cursor.getInt(8);
                // The badge text is set even when the count is 0; hideUnreadBadge then hides it.
                holder.unreadCountView.setText(getString(R.string.num_placeholder, unread));
                if (unread > 0) {
                    showUnreadBadge(holder);
                } else {
                    hideUnreadBadge(holder);
                }
                String message = cursor.getString(5);

                // Two or more unread messages show a count summary. With fewer, the last call
                // record, or else the message text, is shown.
                if (unread >= 2) {
                    holder.lowerText.setText(getString(R.string.new_messages, unread));
                } else {
                    CallRecord cr = parseCallInfo();
                    if (cr == null) {
                        holder.lowerText.setText(message);
                    } else {
                        // Only an ended call is blue; every other call result is red.
                        holder.lowerText.setTextColor(resources.getColor(cr.getCallResult() == CallResult.ended ? R.color.contacts_blue : R.color.contacts_red));

                        int textId;
                        switch (cr.getCallResult()) {
                            case rejected:
                                textId = R.string.rejected_call;
                                break;
                            case no_reply:
                                textId = R.string.missed_call;
                                break;
                            default:
                                // Ended calls and any other results end up here; the view model
                                // decides from the caller id whether the call was outgoing.
                                int callerId = cursor.getInt(4);
                                textId = viewModel.isOutgoingCall(callerId) ? R.string.outgoing_call : R.string.incoming_call;
                                break;

                        }
                        holder.lowerText.setText(textId);
                    }
                }
            }
        }

        /**
         * pending_in rows show the avatar initials and the name in the upper text field; the
         * accept, reject and delete buttons were wired when the holder was created.
         */
        private void bindPendingIn(PendingInViewHolder holder) {
            bindBase(holder);

            var contactIndex = cursor.getInt(0);
            var contactName = cursor.getString(2);

            holder.photoText.setBackgroundColor(TextUtil.getCyclic(contactBackgroundColors, contactIndex));
            holder.photoText.setTextColor(TextUtil.getCyclic(contactTextColors, contactIndex));
            holder.photoText.setText(TextUtil.initials(contactName));

            holder.upperText.setText(contactName);
        }

        /**
         * Used for both pending_out and declined rows; the binding is the same as for pending_in,
         * only the holder layout differs.
         */
        private void bindPendingOut(PendingOutViewHolder holder) {
            bindBase(holder);

            var contactIndex = cursor.getInt(0);
            var contactName = cursor.getString(2);

            holder.photoText.setBackgroundColor(TextUtil.getCyclic(contactBackgroundColors, contactIndex));
            holder.photoText.setTextColor(TextUtil.getCyclic(contactTextColors, contactIndex));
            holder.photoText.setText(TextUtil.initials(contactName));

            holder.upperText.setText(contactName);
        }

        /**
         * Banned rows show only the name, with no avatar colours or message details.
         */
        private void bindBanned(BannedViewHolder holder) {
            bindBase(holder);
            var contactName = cursor.getString(2);
            holder.contactId = cursor.getInt(1);
            holder.nameText.setText(contactName);
        }

        /**
         * The row's values are copied into the holder because click handlers run later, when the
         * shared cursor may point at another row.
         */
        private void bindBase(BaseViewHolder holder) {
            holder.contactId = cursor.getInt(1);
            holder.contactIndex = cursor.getInt(0);
            holder.contactName = cursor.getString(2);
            holder.status = ContactStatus.valueOf(cursor.getString(3));
        }

        /**
         * Casting density to int truncates it. For example, a density of 2.75 becomes 2, so 16
         * becomes 32px. The 13-unit top margin pushes the call button down to make room for the
         * badge.
         */
        private void showUnreadBadge(LinkedViewHolder holder) {
            holder.unreadCountView.setVisibility(View.VISIBLE);
            int pxValue = (int) getResources().getDisplayMetrics().density;
            var params = (ViewGroup.MarginLayoutParams) holder.callButton.getLayoutParams();
            params.setMargins(pxValue * 16, pxValue * 13, pxValue * 16, pxValue * 5);
            holder.callSection.setGravity(Gravity.CENTER_HORIZONTAL);
            holder.callSection.requestLayout();
        }

        /**
         * With the badge gone, the vertical margins are zeroed and the section is centred both
         * ways.
         */
        private void hideUnreadBadge(LinkedViewHolder holder) {
            holder.unreadCountView.setVisibility(View.GONE);
            int pxValue = (int) getResources().getDisplayMetrics().density;
            var params = (ViewGroup.MarginLayoutParams) holder.callButton.getLayoutParams();
            params.setMargins(pxValue * 16, 0, pxValue * 16, 0);
            holder.callSection.setGravity(Gravity.CENTER);
            holder.callSection.requestLayout();
        }

        /**
         * Closes the cursor and sets it to null, so getItemCount then returns 0.
         */
        private void releaseCursor() {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        /**
         * For any id other than -1, the rows are scanned in order, comparing column 1, and only
         * the first match is redrawn. No match does nothing. The scan moves the shared cursor,
         * which is safe because every bind moves it again.
         */
        private void refreshItem(int contactId) {
            if (contactId == -1) {
                notifyDataSetChanged();
            } else {
                for (var i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    if (cursor.getInt(1) == contactId) {
                        notifyItemChanged(i);
                        return;
                    }
                }
            }
        }

        /**
         * Closes the previous cursor before taking the new one, so nothing else may keep using the
         * old cursor after a swap.
         */
        private void swapCursor(Cursor newCursor) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = newCursor;
            notifyDataSetChanged();
        }

        /**
         * Snapshot of one bound row, used by the click and long-press handlers.
         */
        private class BaseViewHolder extends RecyclerView.ViewHolder {
            protected int contactId;
            protected int contactIndex;

            private String contactName;
            private ContactStatus status;

            public BaseViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Attaches a tap and a long press to the given view. Subclasses choose which part of
             * the row responds.
             */
            @SuppressLint("ClickableViewAccessibility")
            protected void bindClickListeners(View parent) {
                parent.setOnClickListener(this::onAvatarClick);
                parent.setOnLongClickListener(this::onItemLongClick);
            }

            /**
             * Only linked or banned rows open the message list; it receives the row's contactIndex
             * through setContactId before being added as a child.
             */
            private void onAvatarClick(View v) {
                contextMenu.hide();
                if (status.isLinkedOrBanned()) {
                    editMessageListFragment.setContactId(contactIndex);
                    addChild(editMessageListFragment);
                }
            }

            /**
             * The row's on-screen y position becomes the menu's top before clamping. Returning
             * true consumes the long press, so no tap follows it.
             */
            private boolean onItemLongClick(View v) {
                int[] pos = new int[2];
                v.getLocationOnScreen(pos);
                showContextMenu(contactIndex, contactId, pos[1], contactName, status);
                return true;
            }


        }

        /**
         * Only the upper layout gets the row tap and long press; the call and delete buttons have
         * their own handlers.
         */
        private class LinkedViewHolder extends BaseViewHolder {
            private final TextView photoText;
            private final TextView nameText;
            private final View callButton;
            private final LinearLayout callSection;
            private final View onlineMarker;
            private final TextView lowerText;
            private final TextView unreadCountView;

            public LinkedViewHolder(View itemView) {
                super(itemView);

                bindClickListeners(itemView.findViewById(R.id.upper_layout));
                photoText = itemView.findViewById(R.id.default_photo_text);
                nameText = itemView.findViewById(R.id.contact_name);
                this.callButton = itemView.findViewById(R.id.call_button);
                this.callSection = itemView.findViewById(R.id.call_section);
                this.callButton.setOnClickListener(this::onCallClick);
                this.onlineMarker = itemView.findViewById(R.id.online_status_marker);
                this.lowerText = itemView.findViewById(R.id.lower_text_field);
                itemView.findViewById(R.id.delete_contact_button).setOnClickListener(this::onDeleteClick);
                unreadCountView = itemView.findViewById(R.id.unread_count);
            }

            /**
             * The call uses the contactId, while every other row action uses the contactIndex.
             */
            private void onCallClick(View v) {
                startCall(contactId);
            }

            private void onDeleteClick(View v) {
                confirmDeleteContact(contactIndex);
            }

        }

        /**
         * Holder for incoming requests, with accept, reject and delete buttons next to the
         * tappable upper layout.
         */
        private class PendingInViewHolder extends BaseViewHolder {
            private final TextView photoText;
            private final TextView upperText;

            public PendingInViewHolder(View itemView) {
                super(itemView);

                bindClickListeners(itemView.findViewById(R.id.upper_layout));
                photoText = itemView.findViewById(R.id.default_photo_text);
                upperText = itemView.findViewById(R.id.upper_text_field);
                itemView.findViewById(R.id.accept_pending_request).setOnClickListener(this::onAcceptClick);
                itemView.findViewById(R.id.reject_pending_request).setOnClickListener(this::onRejectClick);
                itemView.findViewById(R.id.delete_contact_button).setOnClickListener(this::onDeleteClick);
            }

            private void onAcceptClick(View v) {
                startAcceptContact(contactIndex);
            }

            private void onRejectClick(View v) {
                startRejectContact(contactIndex);
            }

            private void onDeleteClick(View v) {
                confirmDeleteContact(contactIndex);
            }
        }

        /**
         * Unlike the other holders, the whole item view receives the tap and long press. Declined
         * rows use this holder as well.
         */
        private class PendingOutViewHolder extends BaseViewHolder {
            private final TextView photoText;
            private final TextView upperText;

            public PendingOutViewHolder(View itemView) {
                super(itemView);

                bindClickListeners(itemView);
                photoText = itemView.findViewById(R.id.default_photo_text);
                upperText = itemView.findViewById(R.id.upper_text_field);
                itemView.findViewById(R.id.delete_request_button).setOnClickListener(this::onDeleteRequestClick);
            }

            private void onDeleteRequestClick(View v) {
                confirmDeleteContact(contactIndex);
            }

        }

        /**
         * Holder for banned contacts; its delete button goes through the same confirmation dialog
         * as the other rows.
         */
        private class BannedViewHolder extends BaseViewHolder {
            private final TextView nameText;

            public BannedViewHolder(View itemView) {
                super(itemView);

                bindClickListeners(itemView.findViewById(R.id.upper_layout));
                nameText = itemView.findViewById(R.id.contact_name);
                itemView.findViewById(R.id.delete_contact_button).setOnClickListener(this::onDeleteClick);

            }

            private void onDeleteClick(View v) {
                confirmDeleteContact(contactIndex);
            }


        }

    }
}
