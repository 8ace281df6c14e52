/*
 * Lets a logged-in user set up and start a live broadcast to a timeline, group or page, with
 * privacy, title and description kept in the settings storage by index or id. While resumed, the
 * fragment is the login manager's stream listener, status listener and login callback, so login
 * results, group and page lists and the new stream's address all arrive asynchronously; onPause
 * detaches them. A start runs onStartStreamClick, the manager's startStreaming, onStarting, then
 * onStreamReady, which hands the server and key to the output manager. Volatile flags link these
 * callbacks to user actions, and the header switches between a large and a small card.
 */
package facebook;

import javax.inject.Inject;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.facebook.Profile;
import com.facebook.login.widget.LoginButton;
import com.bravaren.manycam.R;
import com.bravaren.manycam.output.rtmp.PlatformType;
import com.bravaren.manycam.ui.widgets.ActionButton;
import com.bravaren.manycam.ui.widgets.DualTextItem;
import com.bravaren.manycam.ui.widgets.InputField;
import keyboard.KeyboardPopup.OnHeightChangeListener;
import com.bravaren.manycam.ui.widgets.KeyboardHeightProvider;

import app.di2.Injector;

import app.facebook.FacebookLiveManager;

import app.logging.LoggerFacade;

import org.json.JSONException;
import org.json.JSONObject;

import app.output.OutputManager;

import ui.cards.ScrollHelper;
import ui.cards.PairedOverlay;

import app.screen.Orientation;
import app.screen.ScreenHelper;

import storage.FacebookFragmentStorage;
import storage.StorageRegistry;

import app.stream.StreamConfig;

import app.topbar.ChildAwareFragment;

public class FacebookStreamFragment extends ChildAwareFragment
        implements FacebookLiveManager.StreamListener, FacebookLiveManager.StatusListener, FacebookLiveManager.LoginCallback {
    private static final String TAG = FacebookStreamFragment.class.getSimpleName();
    /**
     * Source of login state, granted permissions, cached groups and pages, and stream creation; it
     * also holds this fragment as its listener while resumed.
     */
    @Inject FacebookLiveManager loginManager;
    /**
     * Receives the finished StreamConfig in onStreamReady and starts the actual output.
     */
    @Inject OutputManager streamController;
    @Inject ScreenHelper screenHelper;
    @Inject KeyboardHeightProvider keyboardHeightProvider;

    /**
     * Set once by setSession; holds the destination index, the privacy index and the selected
     * group and page ids, which survive between visits.
     */
    private FacebookFragmentStorage settings;
    private InputField titleInput;
    private InputField descriptionInput;
    private View maskView;
    private View progressBar;
    private ActionButton startStreamButton;
    /**
     * The where-to-post row, whose third text shows the label of the chosen destination.
     */
    private DualTextItem targetSelector;
    /**
     * Group or page picker row; it is hidden for the timeline, where privacyRow is shown instead,
     * so after updateTargetUi only one of the two is visible.
     */
    private PairedOverlay targetRow;
    private PairedOverlay privacyRow;
    private ScrollHelper scrollHelper;

    private LargeHeaderHolder headerLarge;
    private SmallHeaderHolder headerSmall;

    private View loginPlaceholder;
    private ActionButton loginButtonLarge;

    /**
     * Destination labels. The same stored index picks a label here and a ShareTarget constant in
     * getShareTarget, so the resource order must follow ShareTarget's order.
     */
    private String[] streamTargets;
    /**
     * Privacy labels indexed by the stored privacy index, which buildFeedParams also uses to pick
     * a PrivacyLevel constant, so both orders must agree.
     */
    private String[] privacyValues;
    /**
     * Title and description text saved in onPause and written back in onResume.
     */
    private String savedTitle;
    private String savedDescription;
    /**
     * Permission asked for by the last group or page login request; updateTargetUi compares
     * against it to detect a request the user declined.
     */
    private String pendingPermission;
    /**
     * Last height from the keyboard listener; zero means the keyboard is hidden.
     */
    private int keyboardHeight;
    /**
     * True from onStarting until onStreamReady, while a stream start is in flight; isBlocking
     * reads it to cancel that start.
     */
    private volatile boolean cancelRequested = false;
    /**
     * When set, the next onStreamReady is dropped and a group or page load opens no picker; those
     * callbacks clear it.
     */
    private volatile boolean ignoreCallbacks = false;
    /**
     * Set by startTargetLoad so that only a load the user asked for opens the picker dialog; each
     * load callback clears it in its finally block.
     */
    private volatile boolean awaitingTargets = false;
    /**
     * Alternates across resumes while logged out: the resume that launches login sets it, and the
     * next resume clears it without launching again, so returning from a skipped login does not
     * reopen it at once.
     */
    private boolean loginPrompted = false;

    public FacebookStreamFragment() {
        super();
        Injector.inject(this);
    }

    /**
     * Method injection: only the registry's Facebook storage is kept, not the registry itself.
     */
    @Inject
    void setSession(StorageRegistry session) {
        settings = session.getFacebookStorage();
    }

    @Override
    public String getScreenName() {
        return "facebook_fragment";
    }

    /**
     * Tapping the page background clears focus from both inputs, the same as resetInputs.
     */
    private void onBackgroundClick(View view) {
        titleInput.releaseFocus();
        descriptionInput.releaseFocus();
    }

    /**
     * The keyboard listener's height is stored as keyboardHeight. Any value above zero switches to
     * the small header.
     */
    private void onKeyboardHeightChanged(int height) {
        keyboardHeight = height;
        updateHeaderVisibility();
    }

    /**
     * An empty listener still makes the mask clickable, so while it is visible it absorbs taps
     * meant for the controls underneath.
     */
    private static void ignoreMaskClick(View view) {
    }

    /**
     * Refused with a toast when logged out; otherwise opens a single-choice dialog preselected at
     * the stored destination index.
     */
    private void onWhereToPostClick(View view) {
        if (loginManager.needsLogin()) {
            showToast(getString(R.string.err_not_logged_in));
            return;
        }

        resetInputs();
        targetSelector.showSingleChoiceDialog(R.string.where_to_post_title, streamTargets, settings.getWhereTo(),
                this::onTargetSelected);

    }

    /**
     * Stores the new index before updateTargetUi, which reads it back through getShareTarget to
     * show and fill the group or page row.
     */
    private void onTargetSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        targetSelector.setText3(streamTargets[which]);
        settings.setWhereTo(which);
        updateTargetUi();
    }

    /**
     * Tapping the group or page row reloads the list through startTargetLoad, which opens the
     * picker when the list arrives.
     */
    private void onTargetClick(View view) {
        if (loginManager.needsLogin()) {
            showToast(getString(R.string.err_not_logged_in));
            return;
        }

        resetInputs();
        startTargetLoad();
    }

    /**
     * names was built from groups by ItemLookup.namesOf in the same order, so which indexes both
     * arrays consistently.
     */
    private void onGroupSelected(String[] names, GroupInfo[] groups, DialogInterface dialog, int which) {
        dialog.dismiss();
        targetRow.setText3(names[which]);
        settings.setGroupId(groups[which].id);
    }

    /**
     * Page counterpart of onGroupSelected; only the id is stored, and the page's token is looked
     * up again at start time.
     */
    private void onPageSelected(String[] names, PageInfo[] pages, DialogInterface dialog, int which) {
        dialog.dismiss();
        targetRow.setText3(names[which]);
        settings.setPageId(pages[which].id);
    }

    /**
     * Group selection requires that we add permissions, start the process, then continue if we get
     * permission
     */
    private void requestGroupPermission() {
        // Without the permission, login is launched again and pendingPermission records why;
        // updateTargetUi checks the outcome when the fragment resumes. With it, the group list is
        // requested directly and arrives in onGroupsLoaded.
        if (loginManager.lacksPermission("publish_to_groups")) {
            pendingPermission = "publish_to_groups";
            loginManager.logIn(requireActivity());
        } else {
            loginManager.requestGroups();
        }
    }

    /**
     * Same flow as requestGroupPermission for pages: relaunch login for pages_manage_posts, or
     * request the page list, which arrives in onPagesLoaded.
     */
    private void requestPagePermission() {
        if (loginManager.lacksPermission("pages_manage_posts")) {
            pendingPermission = "pages_manage_posts";
            loginManager.logIn(requireActivity());
        } else {
            loginManager.requestPages();
        }
    }

    /**
     * Rebuilds the destination rows from the stored ShareTarget; called on resume and after a
     * destination change.
     */
    private void updateTargetUi() {
        switch (getShareTarget()) {
            case ShareInGroup: {
                // Example: after the user leaves login without granting publish_to_groups, the
                // stored index is reset to 0, the recursive call takes the timeline branch, and a
                // toast explains the refusal.
                if ("publish_to_groups".equals(pendingPermission)) {
                    // Check we actually got the permission
                    if (loginManager.lacksPermission("publish_to_groups")) {
                        pendingPermission = null;
                        settings.setWhereTo(0);
                        updateTargetUi();
                        showToast(getString(R.string.err_permission_not_granted));
                        return;
                    }
                }
                targetRow.setTitleRes(R.string.select_group_title);
                privacyRow.hide();
                // Null groups mean none are cached yet, so populateTargets runs
                // requestGroupPermission to obtain them.
                populateTargets(loginManager.getGroups(),
                        () -> requestGroupPermission(),
                        R.string.groups_value_loading,
                        R.string.groups_value_no_groups,
                        settings.getGroupId());
                break;
            }
            case ShareOnPage: {
                if ("pages_manage_posts".equals(pendingPermission)) {
                    if (loginManager.lacksPermission("pages_manage_posts")) {
                        pendingPermission = null;
                        settings.setWhereTo(0);
                        updateTargetUi();
                        showToast(getString(R.string.err_permission_not_granted));
                        return;
                    }
                }
                targetRow.setTitleRes(R.string.select_page_title);
                privacyRow.hide();
                populateTargets(loginManager.getPages(),
                        () -> requestPagePermission(),
                        R.string.pages_value_loading,
                        R.string.pages_value_no_pages,
                        settings.getPageId());
                break;
            }

            // The timeline needs no further choice, so the start button is enabled at once and
            // only the privacy row is offered.
            case ShareOnTimeline:
            default: {
                // Also serves the fallback from a refused permission, keeping the label in step
                // with index 0.
                targetSelector.setText3(streamTargets[0]);
                targetRow.hide();
                privacyRow.show();
                startStreamButton.setEnabled(true);
                break;
            }
        }
    }

    private void updateHeaders(Profile profile) {
        headerLarge.bindProfile(profile);
        headerSmall.bindProfile(profile);
    }

    private void onPrivacyClick(View view) {
        resetInputs();
        privacyRow.showSingleChoiceDialog(R.string.privacy_title, privacyValues, settings.getPrivacy(),
                this::onPrivacyChosen);
    }


    /**
     * The stored index is what buildFeedParams later maps to a PrivacyLevel.
     */
    private void onPrivacyChosen(DialogInterface dialog, int which) {
        dialog.dismiss();
        privacyRow.setText3(privacyValues[which]);
        settings.setPrivacy(which);
    }

    /**
     * The small header casts a shadow only once the form is scrolled away from the top: elevation
     * 0 at scrollY 0, otherwise 5 scaled by screenHelper.
     */
    private void onScrollChanged(ScrollView scrollView, CardView headerSmallRoot) {
        headerSmallRoot.setCardElevation(screenHelper.scale(scrollView.getScrollY() == 0 ? 0.0f : 5.0f));
    }

    private void onStartStreamClick(View view) {

        // updateStreamVisibility hides the start button while logged out, so reaching here without
        // login is only logged.
        if (loginManager.needsLogin()) {
            LoggerFacade.error(TAG, "Unexpected call to stream to non-logged in facebook");
            return;
        }

        // publish_video is needed for any destination; without it, login is relaunched and the
        // user must tap start again afterwards.
        if (loginManager.lacksPermission("publish_video")) {
            loginManager.logIn(requireActivity());
            return;
        }

        // getTargetId and getPageAccessToken throw IllegalStateException when the chosen group or
        // page is unknown; the catch shows that message in the error dialog.
        try {
            loginManager.startStreaming(getTargetId(), buildFeedParams(), getPageAccessToken());
        } catch (Exception ex) {
            onLoginError(ex.getMessage());
        }
    }

    private void onLoginClick(View view) {
        loginManager.logIn(requireActivity());
    }

    private void onLargeHeaderClose(View view) {
        dismiss();
    }

    private static void ignoreLargeHeaderClick(View view) {

    }

    private void onSmallHeaderClose(View view) {
        dismiss();
    }

    private static void ignoreSmallHeaderClick(View view) {

    }

    /**
     * While a start is in flight, this returns true and cancels the start on the client side: the
     * spinner goes away, and ignoreCallbacks makes the later onStreamReady return without starting
     * output. Otherwise it refreshes the buttons and defers to the superclass.
     */
    @Override
    public boolean isBlocking() {
        if (cancelRequested) {
            ignoreCallbacks = true;
            cancelRequested = false;
            setLoading(false);
            return true;
        }
        updateStreamVisibility();

        return super.isBlocking();
    }

    /**
     * Orientation feeds the header choice, since landscape forces the small header.
     */
    @Override
    public void dispatchEvent(Orientation orientation) {
        super.dispatchEvent(orientation);
        updateHeaderVisibility();
    }

    /**
     * Cancelling login leaves nothing usable here, so the fragment closes.
     */
    @Override
    public void onLoginCancelled() {
        dismiss();
    }

    /**
     * Runs after updateStreamVisibility, so the placeholder ends up hidden after a login on this
     * screen.
     */
    @Override
    public void onLoginSucceeded() {
        updateStreamVisibility();
        loginPlaceholder.setVisibility(View.GONE);
    }

    /**
     * Also used for stream start and output failures. The dialog's button has no listener and only
     * closes it; the spinner is cleared in every case.
     */
    @Override
    public void onLoginError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.err_title)
                .setCancelable(true)
                .setMessage(error)
                .setPositiveButton(R.string.close, null);

        builder.show();
        setLoading(false);
    }

    /**
     * settings.clear resets the stored choices, so the rows go back to the timeline label with the
     * group or page row hidden, and both inputs are emptied.
     */
    @Override
    public void onLoggedOut() {
        settings.clear();
        updateStreamVisibility();
        targetSelector.setText3(streamTargets[0]);
        targetRow.hide();
        titleInput.setTextCompact(null);
        descriptionInput.setTextCompact(null);
    }

    /**
     * Marks a start in flight and shows the mask, which blocks further taps until onStreamReady,
     * onLoginError or a cancel.
     */
    @Override
    public void onStarting() {
        cancelRequested = true;
        setLoading(true);
    }

    @Override
    public void onAccessTokenChanged(Profile profile) {
        updateHeaders(profile);
    }

    /**
     * Handles both user-requested loads and loads triggered from updateTargetUi; results for a
     * destination no longer selected are ignored.
     */
    @Override
    public void onPagesLoaded(PageInfo[] pages) {
        try {
            if (getShareTarget() != ShareTarget.ShareOnPage) {
                return;
            }

            setLoading(false);

            // A stored id that is null or no longer in the list falls back to the first page; for
            // example, stored "b" among pages with ids a, b, c gives index 1.
            int selectedIndex = ItemLookup.indexOfId(pages, settings.getPageId());
            if (selectedIndex == -1) {
                selectedIndex = 0;
            }
            // The picker opens only for a user-requested, uncancelled load with more than one
            // page; a single page is chosen without asking.
            if (awaitingTargets && !ignoreCallbacks && pages.length > 1) {
                String[] names = ItemLookup.namesOf(pages);
                if (names.length <= 0) {
                    return;
                }

                targetRow.showSingleChoiceDialog(R.string.pages_title, names, selectedIndex,
                        (dialog, which) -> FacebookStreamFragment.this.onPageSelected(
                                names, pages, dialog, which));
            }

            // Runs even after the dialog opens, committing the preselected page; a choice in the
            // dialog overwrites it through onPageSelected. With no pages, start stays disabled and
            // the stored id is cleared.
            if (pages.length == 0) {
                startStreamButton.setEnabled(false);
                targetRow.setTextRes(R.string.pages_value_no_pages);
                targetRow.setActive(false);
                settings.setPageId(null);
            } else {
                PageInfo info = pages[selectedIndex];

                settings.setPageId(info.id);
                startStreamButton.setEnabled(true);
                targetRow.setText3(info.name);
                targetRow.setActive(true);
            }
        } finally {
            // The flags reset on every exit, including early returns, so a stale request never
            // opens a later picker.
            ignoreCallbacks = false;
            awaitingTargets = false;
        }
    }

    @Override
    public void onStreamReady(String token, String streamUrl) {

        // Spinner and cancel state are cleared before the ignore check, so a cancelled start still
        // leaves the screen idle.
        cancelRequested = false;
        setLoading(false);

        // Set by isBlocking when the user cancelled; the stream created for that request goes
        // unused.
        if (ignoreCallbacks) {
            ignoreCallbacks = false;
            return;
        }

        // Split the stream URL around the token into the server address and the stream key
        int tokenIndex = streamUrl.indexOf(token);
        // The token must appear after at least one separator character: for streamUrl "s/k" and
        // token "k", tokenIndex is 2, the server is "s" without the slash, and the key is "k".
        String server = streamUrl.substring(0, tokenIndex - 1);
        String streamToken = streamUrl.substring(tokenIndex);

        final StreamConfig config = new StreamConfig(server, streamToken, PlatformType.facebook);

        // Output failures are logged and reported, and the fragment is dismissed whether or not
        // output started.
        try {
            streamController.startOutputFor(config);
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
            onLoginError(getString(R.string.err_failed_to_start_stream, ex.getLocalizedMessage()));
        }

        resetInputs();
        dismiss();
    }

    /**
     * Group counterpart of onPagesLoaded, with the same index fallback, picker rule and empty
     * handling; the flags are reset in finally on every exit.
     */
    @Override
    public void onGroupsLoaded(GroupInfo[] groups) {
        try {
            if (getShareTarget() != ShareTarget.ShareInGroup) {
                return;
            }

            setLoading(false);

            int selectedIndex = ItemLookup.indexOfId(groups, settings.getGroupId());
            if (selectedIndex == -1) {
                selectedIndex = 0;
            }

            if (awaitingTargets && !ignoreCallbacks && groups.length > 1) {
                String[] names = ItemLookup.namesOf(groups);
                if (names.length <= 0) {
                    return;
                }

                targetRow.showSingleChoiceDialog(R.string.groups_title, names, selectedIndex,
                        (dialog, which) -> FacebookStreamFragment.this.onGroupSelected(
                                names, groups, dialog, which));
            }

            if (groups.length == 0) {
                startStreamButton.setEnabled(false);
                targetRow.setTextRes(R.string.groups_value_no_groups);
                targetRow.setActive(false);
                settings.setGroupId(null);
            } else {
                GroupInfo group = groups[selectedIndex];
                startStreamButton.setEnabled(true);
                targetRow.setText3(group.name);
                settings.setGroupId(group.id);
                targetRow.setActive(true);
            }
        } finally {
            ignoreCallbacks = false;
            awaitingTargets = false;
        }
    }

    /**
     * Clears focus from both inputs; called before each dialog opens and on pause.
     */
    private void resetInputs() {
        titleInput.releaseFocus();
        descriptionInput.releaseFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go to the superclass first, then on to the login manager.
        super.onActivityResult(requestCode, resultCode, data);
        loginManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views and wires each row's click handler; stored settings are not read here,
        // since onResume fills in the values.
        restoreChildren(savedInstanceState);
        View root = inflater.inflate(R.layout.facebook_fragment_layout, container, false);
        maskView = root.findViewById(R.id.mask);
        maskView.setOnClickListener(FacebookStreamFragment::ignoreMaskClick);

        LoginButton button = root.findViewById(R.id.facebook_login_button);
        // The login button asks for the manager's permission list.
        button.setPermissions(FacebookLiveManager.PERMISSIONS);

        startStreamButton = new ActionButton(root.findViewById(R.id.start_stream_button));
        startStreamButton.setOnClickListener(this::onStartStreamClick);
        startStreamButton.setLabel(R.string.start_stream);

        loginButtonLarge = new ActionButton(root.findViewById(R.id.facebook_login_button_large));
        loginButtonLarge.setOnClickListener(this::onLoginClick);

        loginPlaceholder = root.findViewById(R.id.login_button_placeholder);
        progressBar = root.findViewById(R.id.progress_bar);

        headerLarge = new LargeHeaderHolder(root.findViewById(R.id.rtmp_header_large), this::onLargeHeaderClose, FacebookStreamFragment::ignoreLargeHeaderClick);

        final CardView headerSmallRoot = root.findViewById(R.id.rtmp_header_small);
        headerSmall = new SmallHeaderHolder(headerSmallRoot, this::onSmallHeaderClose, FacebookStreamFragment::ignoreSmallHeaderClick);
        root.setOnClickListener(this::onBackgroundClick);

        // Loaded before the row widgets so the first entries can serve as initial labels.
        streamTargets = getResources().getStringArray(R.array.facebook_stream_targets);
        privacyValues = getResources().getStringArray(R.array.facebook_stream_privacy_values);

        FragmentActivity context = requireActivity();

        titleInput = new InputField(context, root.findViewById(R.id.stream_title), R.string.stream_title);
        descriptionInput = new InputField(context, root.findViewById(R.id.stream_description), R.string.stream_description_title);
        descriptionInput.setNoSuggestionsInput();

        View whereToRoot = root.findViewById(R.id.where_to_post);
        targetSelector = new DualTextItem(whereToRoot, R.string.where_to_post_title, streamTargets[0]);
        whereToRoot.setOnClickListener(this::onWhereToPostClick);

        View targetRoot = root.findViewById(R.id.where_to_post_target);
        targetRow = new PairedOverlay(
                targetRoot,
                root.findViewById(R.id.where_to_post_target_divider)
        );

        targetRoot.setOnClickListener(this::onTargetClick);

        View privacyRoot = root.findViewById(R.id.privacy);
        privacyRow = new PairedOverlay(
                privacyRoot,
                root.findViewById(R.id.privacy_divider)
        );

        privacyRow.setTitleRes(R.string.privacy_title);
        privacyRow.setText3(privacyValues[0]);
        privacyRoot.setOnClickListener(this::onPrivacyClick);

        final ScrollView scrollView = root.findViewById(R.id.stream_setup);
        ViewTreeObserver.OnScrollChangedListener scrollListener = () -> onScrollChanged(scrollView, headerSmallRoot);
        // The scroll listener lives on the window's ViewTreeObserver, so it is added on attach and
        // removed on detach; sharing one lambda instance lets removal find it.
        scrollView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            }
        });

        scrollHelper = new ScrollHelper(scrollView);

        loginManager.setResources(getResources());
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Callbacks are detached first so that loads or stream results finishing while paused do
        // not touch this screen.
        loginManager.resetListener();
        loginManager.resetStatusListener();
        loginManager.resetLoginCallback();

        resetInputs();
        setLoading(false);

        savedTitle = titleInput.getText();
        savedDescription = descriptionInput.getText();

        // Removal works because keyboardListener is the same instance that onResume added.
        keyboardHeightProvider.removeListener(this.keyboardListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateStreamVisibility();

        // Login is launched only on alternate resumes while logged out (see loginPrompted);
        // settings are cleared and start is disabled before that.
        if (loginManager.needsLogin() && !loginPrompted) {
            loginPrompted = true;
            settings.clear();
            startStreamButton.setEnabled(false);
            loginManager.logIn(getActivity());
        } else {
            loginPrompted = false;
        }

        keyboardHeightProvider.addListener(this.keyboardListener);

        // Listeners are attached before updateTargetUi, which may request groups or pages whose
        // results come back through them.
        loginManager.setStatusListener(this);
        loginManager.setLoginCallback(this);
        loginManager.setListener(this);

        updateHeaders(Profile.getCurrentProfile());
        titleInput.setTextCompact(savedTitle);
        descriptionInput.setTextCompact(savedDescription);
        // The stored indexes drive these labels, so they must stay within streamTargets and
        // privacyValues.
        targetSelector.setText3(streamTargets[settings.getWhereTo()]);
        privacyRow.setText3(privacyValues[settings.getPrivacy()]);
        updateTargetUi();

        setLoading(false);
        updateHeaderVisibility();
        // The current profile is shown at once, and the headers are rebound when
        // onAccessTokenChanged delivers a profile.
        Profile.fetchProfileForCurrentAccessToken();
    }

    private void updateHeaderVisibility() {
        // The small header is used in landscape or while keyboardHeight is above zero; otherwise
        // the large header is used.
        boolean showSmallHeader = keyboardHeight > 0 || screenHelper.getOrientation().isLandscape();
        headerSmall.setVisible(showSmallHeader);
        headerLarge.setVisible(!showSmallHeader);
    }

    /**
     * One stored instance is needed because addListener and removeListener must receive the same
     * object; a new method reference would not match.
     */
    private final OnHeightChangeListener keyboardListener = this::onKeyboardHeightChanged;

    /**
     * Controls/sets the visibility state of the stream button/login button
     */
    private void updateStreamVisibility() {
        if (loginManager.needsLogin()) {
            startStreamButton.setVisibility(View.GONE);
            loginButtonLarge.setVisibility(View.VISIBLE);
            loginPlaceholder.setVisibility(View.GONE);
        } else {
            startStreamButton.setVisibility(View.VISIBLE);
            loginButtonLarge.setVisibility(View.GONE);
            loginPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only groups and pages need a list, so for the timeline this does nothing. awaitingTargets is
     * set before the request so its callback opens the picker.
     */
    private void startTargetLoad() {
        switch (getShareTarget()) {
            case ShareInGroup: {
                awaitingTargets = true;
                loginManager.requestGroups();
                targetRow.setTextRes(R.string.groups_value_loading);
                setLoading(true);
                break;
            }

            case ShareOnPage: {
                awaitingTargets = true;
                loginManager.requestPages();
                targetRow.setTextRes(R.string.pages_value_loading);
                setLoading(true);
                break;
            }
        }
    }

    /**
     * Shared method used when populating groups/pages
     *
     * @param array            - array to check for null or empty
     * @param permissionLoader - permission loading task
     * @param loadingId        - loading resource
     * @param emptyId          - empty resource
     * @param selectedId       - id of item to select
     * @param <T>              - generic type, NamedTarget type
     */
    private <T extends NamedTarget> void populateTargets(T[] array,
                                                         Runnable permissionLoader,
                                                         int loadingId,
                                                         int emptyId,
                                                         String selectedId) {
        // Null means not loaded yet, so the loader fetches the list or relaunches login for the
        // permission, and the row shows the loading text.
        if (array == null) {
            permissionLoader.run();
            targetRow.setTextRes(loadingId);
        } else if (array.length == 0) {
            targetRow.setTextRes(emptyId);
        } else {
            // A stored id that is missing or null falls back to the first entry.
            NamedTarget match = ItemLookup.findById(array, selectedId);
            if (match == null) {
                match = array[0];
            }
            targetRow.setText3(match.name);
        }

        // The row is tappable only when entries exist.
        targetRow.setActive(array != null && array.length > 0);
        targetRow.show();
        scrollHelper.scrollToView(privacyRow.getView());
    }

    private void setLoading(boolean isLoading) {
        // The mask shows together with the spinner and absorbs taps while loading.
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            maskView.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps a value as a one-key JSON object; for example, "SELF" becomes {"value":"SELF"}. If put
     * throws, it logs and returns the empty object.
     */
    private String toJsonValue(String value) {
        JSONObject object = new JSONObject();
        try {
            object.put("value", value);
        } catch (JSONException ex) {
            LoggerFacade.error(TAG, ex);
        }
        return object.toString();
    }

    /**
     * Builds the request parameters; an empty or null title or description is left out.
     */
    private Bundle buildFeedParams() {
        Bundle params = new Bundle();

        String title = titleInput.getText();
        if (!TextUtils.isEmpty(title)) {
            params.putString("title", title);
        }

        String description = descriptionInput.getText();
        if (!TextUtils.isEmpty(description)) {
            params.putString("description", description);
        }

        // Privacy applies only to the timeline. Example: stored index 1 gives Friends, sent as
        // {"value":"ALL_FRIENDS"}.
        if (getShareTarget() == ShareTarget.ShareOnTimeline) {
            PrivacyLevel level = PrivacyLevel.values()[settings.getPrivacy()];
            params.putString("privacy", toJsonValue(level.apiValue()));
        }

        return params;
    }

    /**
     * Stored index 0, 1 or 2 selects timeline, group or page; an index beyond the enum throws.
     */
    private ShareTarget getShareTarget() {
        return ShareTarget.values()[settings.getWhereTo()];
    }

    /**
     * "me" addresses the user's own timeline; a missing group or page id throws, and
     * onStartStreamClick reports it in the error dialog.
     */
    private String getTargetId() {
        switch (getShareTarget()) {
            case ShareOnTimeline:
                return "me";
            case ShareInGroup: {
                String groupId = settings.getGroupId();
                if (groupId == null) {
                    throw new IllegalStateException("Failed to find group to startCall");
                }
                return groupId;
            }
            case ShareOnPage: {
                String pageId = settings.getPageId();
                if (pageId == null) {
                    throw new IllegalStateException("Failed to find page to startCall");
                }
                return pageId;
            }
        }

        // The switch covers every constant, but the compiler still requires a return after it.
        return "me";
    }

    /**
     * Page streams use the page's own token from the cached page list, and other destinations
     * return null; a missing list or page throws IllegalStateException.
     */
    private String getPageAccessToken() {
        if (getShareTarget() == ShareTarget.ShareOnPage) {
            PageInfo[] pages = loginManager.getPages();
            if (pages == null) {
                throw new IllegalStateException("Failed to find pages to startCall");
            }

            PageInfo page = (PageInfo) ItemLookup.findById(pages, settings.getPageId());
            if (page == null) {
                throw new IllegalStateException("Failed to find page to startCall");
            }

            return page.accessToken;
        }

        return null;
    }
}
