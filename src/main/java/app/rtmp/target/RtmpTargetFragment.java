/*
 * Screen for adding or editing one RTMP target and starting a stream to it. The mode depends on
 * whether target is null. In add mode, Start creates the host in the store. In start mode, Start
 * saves the edits and asks the output manager to stream. Between onPause and onResume the form
 * lives in the cached serverName to accessRequired fields, and setTarget fills that cache from a
 * host, so setTarget must run before onResume for the host's values to appear. The @Inject setters
 * must have run before any click handler, since the handlers use the store and output manager.
 */
package app.rtmp.target;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import javax.inject.Inject;

import app.di2.Injector;
import app.logging.LoggerFacade;
import app.output.OutputManager;
import app.screen.ScreenHelper;
import app.stream.StreamConfig;
import app.topbar.ChildAwareFragment;

import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.widgets.ActionButton;
import com.bravaren.manycam.ui.widgets.InputField;

import storage.RtmpHostStore;
import storage.StorageRegistry;

public class RtmpTargetFragment extends ChildAwareFragment {

    private final static String TAG = RtmpTargetFragment.class.getSimpleName();

    private InputField serverNameField;
    private InputField serverUrlField;
    private StreamKeyField serverKeyField;
    private SwitchCompat accessSwitch;
    private PasswordField passwordField;
    private InputField usernameField;

    private View accessBlock;

    private RtmpHeaderCard header;
    private ActionButton startButton;
    /**
     * Null means add mode; see isNewTarget.
     */
    @Nullable
    private RtmpHostStore.RtmpHost target;

    /**
     * Cache of the form contents, filled by setTarget or onPause and written back into the views
     * by onResume.
     */
    @Nullable
    private String serverName;
    @Nullable
    private String serverUrl;
    @Nullable
    private String streamKey;
    @Nullable
    private String username;
    @Nullable
    private String password;
    private boolean accessRequired;

    /**
     * Kept so onPause can close the confirmation if it is still showing.
     */
    private AlertDialog deleteDialog;

    private OutputManager streamController;
    private RtmpHostStore targetRepository;
    private ScreenHelper screenHelper;

    /**
     * Inline menu holding Save and Delete; most interactions hide it, and isBlocking closes it
     * first.
     */
    private View menuPlaceholder;

    {
        // Runs at construction for every instance, before any lifecycle callback.
        Injector.registerRecordingHandler(this);
    }

    /**
     * Checks name, URL and key in that order and reports only the first empty one; e.g. with name
     * and URL both empty only err_server_name_empty is shown. Username and password are not
     * checked here.
     */
    private boolean validateInputs() {

        if (TextUtils.isEmpty(serverNameField.getText())) {
            showError(R.string.err_server_name_empty);

            return false;
        }

        if (TextUtils.isEmpty(serverUrlField.getText())) {
            showError(R.string.err_server_url_empty);

            return false;
        }

        if (TextUtils.isEmpty(serverKeyField.getText())) {
            showError(R.string.err_stream_key_empty);

            return false;
        }

        return true;
    }

    private void resetFields() {

        // Runs on root clicks, on Save and in onPause, so each field releases focus before its
        // text is read or the menu closes.
        serverNameField.releaseFocus();
        serverUrlField.releaseFocus();
        serverKeyField.releaseFocus();
        usernameField.releaseFocus();
        passwordField.releaseFocus();
    }

    /**
     * Reads the form and creates a new host through the store, returning what addHost returns;
     * with the access switch off, null is passed for username and password even if those fields
     * hold text.
     */
    private RtmpHostStore.RtmpHost buildTarget() {
        final String name = serverNameField.getText();
        final String url = serverUrlField.getText();
        final String key = serverKeyField.getText();
        final boolean accessRequired = accessSwitch.isChecked();
        final String login = accessRequired
                ? usernameField.getText()
                : null;
        final String password = accessRequired
                ? passwordField.getText()
                : null;

        return targetRepository.addHost(name, url, key, login, password);
    }

    private boolean isNewTarget() {
        return target == null;
    }

    @Inject
    void setScreenHelper(ScreenHelper screenHelper) {
        this.screenHelper = screenHelper;
    }

    /**
     * Returns true after closing an open menu, so a call with the menu open only hides it;
     * otherwise defers to the parent class.
     */
    @Override
    public boolean isBlocking() {
        if (menuPlaceholder.getVisibility() == View.VISIBLE) {
            menuPlaceholder.setVisibility(View.GONE);

            return true;
        }

        return super.isBlocking();
    }

    // --------- Event Handlers -----------

    private void onRootClick(View v) {
        resetFields();
        menuPlaceholder.setVisibility(View.GONE);
    }

    /**
     * Save updates the existing target and returns to start mode; it does not start a stream.
     */
    private void onSaveClick(View v) {
        resetFields();
        menuPlaceholder.setVisibility(View.GONE);

        if (validateInputs()) {
            applyFieldsToTarget();
            showStartMode();
        }
    }

    /**
     * Removes the current host from storage, then closes the screen.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        target.remove();

        menuPlaceholder.setVisibility(View.GONE);

        dismiss();
    }

    private void onDeleteClick(View v) {

        // Quantity 1 selects the singular wording of the plural string.
        deleteDialog = new AlertDialog.Builder(requireContext())
                .setMessage(getResources().getQuantityString(R.plurals.are_you_sure_delete_rtmp,            1))
                .setPositiveButton(R.string.delete, this::onDeleteConfirmed)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onMenuClick(View v) {
        menuPlaceholder.setVisibility(View.VISIBLE);
    }

    /**
     * For a new target Start takes two steps: the first click only creates the host and switches
     * to start mode, and a later click, with target set, saves the form and starts output. If
     * starting fails, the error is logged and shown and the screen stays open for a retry.
     */
    private void onStartClick(View v) {

        if (isNewTarget()) {
            if (validateInputs()) {
                // setTarget also refreshes the cache, so later resumes show the saved host.
                setTarget(buildTarget());
                showStartMode();
            }
        }
        else {
            if (!validateInputs()) return;
            applyFieldsToTarget();

            try {
                streamController.startOutputFor(new StreamConfig(target));

                dismiss();
            }
            catch (Exception e) {
                LoggerFacade.error(TAG, "Failed to start rtmp stream", e);

                showError(R.string.failed_start_rtmp_stream);
            }
        }
    }

    private void onAccessToggled(CompoundButton buttonView, boolean isChecked) {
        // Shows the username and password block only while access is required.
        accessBlock.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Elevation is 0 while scrolled to the top and 5 (passed through screenHelper.scale) once
     * scrolled away.
     */
    private void updateHeaderElevation(ScrollView scrollView, CardView header) {
        header.setCardElevation(screenHelper.scale(scrollView.getScrollY() == 0 ? 0f : 5));
    }

    // --------- UI Management -----------

    private void showAddMode() {
        // Add mode hides the options button and shows the key in plain text so it can be checked
        // while typing.
        header.setFooterVisible(false);
        header.setTitleRes(R.string.add_rtmp_service_title);

        startButton.setText(R.string.add);

        serverKeyField.revealKey();
    }

    /**
     * Needs target to be set, since the title comes from it; the key is masked only while
     * StreamKeyField's firstFocus flag is set.
     */
    private void showStartMode() {
        header.setFooterVisible(true);
        header.setTitle(target.getName());

        startButton.setText(R.string.start_stream);

        serverKeyField.maskKey();
    }

    /**
     * Message-only dialog with no buttons, used for every validation and start error.
     */
    private void showError(@StringRes int message) {
        new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .show();
    }

    /**
     * Writes the form into the existing target and saves it; with access switched off, the stored
     * username and password become null.
     */
    private void applyFieldsToTarget() {
        final String name = serverNameField.getText();
        final String url = serverUrlField.getText();
        final String key = serverKeyField.getText();
        final boolean accessRequired = accessSwitch.isChecked();
        final String login = accessRequired
                ? usernameField.getText()
                : null;
        final String password = accessRequired
                ? passwordField.getText()
                : null;

        target.setName(name);
        target.setUrl(url);
        target.setKey(key);
        target.setUsername(login);
        target.setPassword(password);

        target.save();
    }

    // --------- Common -----------

    @Inject
    void setStreamController(OutputManager streamController) {
        this.streamController = streamController;
    }

    @Inject
    void setTargetRepository(StorageRegistry storageRegistry) {
        // Only the RTMP store is kept from the registry.
        targetRepository = storageRegistry.getRtmpStorage();
    }

    /**
     * Copies the host's values into the cache that onResume reads; null clears the cache and
     * selects add mode. accessRequired is true only when the host has a username.
     */
    public void setTarget(@Nullable RtmpHostStore.RtmpHost target) {
        this.target = target;

        this.serverName = target != null
                ? target.getName()
                : null;
        this.serverUrl = target != null
                ? target.getUrl()
                : null;
        this.streamKey = target != null
                ? target.getKey()
                : null;
        this.username = target != null
                ? target.getUsername()
                : null;
        this.password = target != null
                ? target.getPassword()
                : null;
        this.accessRequired = target != null && target.hasUsername();

        // The key field exists only after onCreateView, so an earlier call skips this step.
        if (serverKeyField != null) {
            serverKeyField.resetFirstFocus();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restores child state before the views are built.
        this.restoreChildren(savedInstanceState);

        View root = inflater.inflate(R.layout.custom_rtmp_target_fragment, container, false);
        root.setOnClickListener(this::onRootClick);

        menuPlaceholder = root.findViewById(R.id.menu_placeholder);
        menuPlaceholder.findViewById(R.id.save_button)
                .setOnClickListener(this::onSaveClick);
        menuPlaceholder.findViewById(R.id.delete_button)
                .setOnClickListener(this::onDeleteClick);

        CardView smallHeader = root.findViewById(R.id.rtmp_header_small);
        header = new RtmpHeaderCard(smallHeader,
                this::onCloseClick,
                this::onMenuClick);
        header.setVisible(true);

        startButton = new ActionButton(root.findViewById(R.id.start_stream_button));
        startButton.setOnClickListener(this::onStartClick);

        FragmentActivity activity = requireActivity();

        serverNameField = new InputField(activity, root.findViewById(R.id.server_name), R.string.server_name);
        serverUrlField = new InputField(activity, root.findViewById(R.id.server_url), R.string.server_url);
        serverKeyField = new StreamKeyField(activity, root.findViewById(R.id.server_key), R.string.server_key);

        accessBlock = root.findViewById(R.id.user_access_block);
        usernameField = new InputField(activity, root.findViewById(R.id.username_field), R.string.username);
        passwordField = new PasswordField(activity, root.findViewById(R.id.password_field), R.string.hint_password_2);
        accessSwitch = root.findViewById(R.id.access_required_switcher);
        accessSwitch.setOnCheckedChangeListener(this::onAccessToggled);

        ScrollView card = root.findViewById(R.id.stream_setup);
        // The listener is registered only while the scroll view is attached and removed on detach,
        // so the tree observer stops calling it once the view leaves the window.
        ViewTreeObserver.OnScrollChangedListener scrollListener = () -> updateHeaderElevation(card, smallHeader);
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            }
        });

        return root;
    }

    /**
     * Copies the visible form into the cache for onResume, including username and password even
     * when access is off, then hides the menu and closes the delete dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        resetFields();

        this.serverName = serverNameField.getText();
        this.serverUrl = serverUrlField.getText();
        this.streamKey = serverKeyField.getText();
        this.username = usernameField.getText();
        this.password = passwordField.getText();
        this.accessRequired = accessSwitch.isChecked();

        menuPlaceholder.setVisibility(View.GONE);

        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }

    /**
     * Refills the form from the cache and picks the mode from target.
     */
    @Override
    public void onResume() {
        super.onResume();

        serverNameField.setTextCompact(serverName);
        serverUrlField.setTextCompact(serverUrl);
        serverKeyField.setTextCompact(streamKey);
        usernameField.setTextCompact(username);
        accessSwitch.setChecked(accessRequired);
        accessBlock.setVisibility(accessRequired ? View.VISIBLE : View.GONE);
        // The password is reset to masked before its text is set, so a restored password does not
        // appear in clear text.
        passwordField.resetFirstFocus();
        passwordField.resetToMasked();
        passwordField.setTextCompact(password);

        if (isNewTarget()) {
            showAddMode();
        }
        else {
            // For a saved host the toggle is hidden; PasswordField.onFirstFocus shows it again
            // only together with clearing the text, so a stored password can be replaced but not
            // revealed.
            passwordField.hideToggle();

            showStartMode();
        }
    }

    @Override
    public String getScreenName() {
        return "custom_rtmp_target_fragment";
    }
}
