/*
 * Screen for setting up and starting a YouTube live stream: it mirrors the Google sign-in state,
 * lets the user edit the title, description and privacy, and hands the resulting stream to the
 * output manager. The account controller drives the flow through callbacks set in onCreateView and
 * cleared in onDestroy. onStartStreamClick asks the controller to start a broadcast, and
 * onStreamRequested later returns the address and stream name, which startYoutubeStream wraps in a
 * StreamConfig. The text fields and the privacy index persist in fragment storage and are restored
 * on resume. Header size follows keyboard height and orientation.
 */
package youtube;

import javax.inject.Inject;
import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import app.di2.Injector;
import app.logging.LoggerFacade;
import app.output.OutputManager;
import app.screen.Orientation;
import app.screen.ScreenHelper;
import app.session.ContextHolder;
import app.stream.StreamConfig;
import app.topbar.ChildAwareFragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.bravaren.manycam.R;
import com.bravaren.manycam.output.rtmp.PlatformType;
import com.bravaren.manycam.ui.widgets.ActionButton;
import com.bravaren.manycam.ui.widgets.DualTextItem;
import com.bravaren.manycam.ui.widgets.InputField;
import keyboard.KeyboardPopup.OnHeightChangeListener;
import com.bravaren.manycam.ui.widgets.KeyboardHeightProvider;

import storage.StorageRegistry;
import storage.YoutubeFragmentStorage;

public class YoutubeFragment extends ChildAwareFragment implements YoutubeAccountController.YoutubeCallbacks {

    private static final String TAG = YoutubeFragment.class.getSimpleName();
    @Inject ScreenHelper displayScaler;
    @Inject YoutubeAccountController accountController;
    @Inject KeyboardHeightProvider listenerRegistry;
    @Inject OutputManager streamService;
    @Inject ContextHolder permissionHelper;

    private LargeYoutubeHeader largeHeader;
    private SmallYoutubeHeader smallHeader;

    private ActionButton startButton;
    private View loginButtonPlaceholder;

    private InputField titleField;
    private InputField descriptionField;
    private View titleUnderline;
    private TextView errorText;
    private View maskView;
    private DualTextItem privacyField;
    /**
     * Parallel arrays loaded from resources: names shown in the dialog and values sent with the
     * broadcast, both indexed by the stored privacy choice, so they must match in length and
     * order.
     */
    private String[] privacyNames;
    private String[] privacyValues;

    private YoutubeFragmentStorage settings;

    private int keyboardHeight;
    /**
     * Set once a sign-in attempt has been launched; onResume reads and toggles it so that
     * returning from that attempt does not immediately launch another.
     */
    private boolean loginRequested = false;
    private View progressBar;
    /**
     * Volatile because controller callbacks may arrive off the UI thread; showErrorMessage and
     * onStreamRequested hop back onto it with runOnUiThread.
     */
    private volatile boolean signingIn = false;
    private volatile boolean suppressNextAuth = false;
    private SignInButton signInButton;

    public YoutubeFragment() {
        Injector.injectYoutubeFragment(this);
    }

    /**
     * The fragment is dismissed whether or not startOutputFor throws; on failure the error dialog
     * is posted first, with the exception's localized message embedded in the string.
     */
    private void startYoutubeStream(String ingestionAddress, String streamName) {
        StreamConfig cfg = new StreamConfig(ingestionAddress, streamName, PlatformType.youtube);

        clearFields();
        setProgressVisible(false);

        try {
            streamService.startOutputFor(cfg);
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            showErrorMessage(getString(R.string.err_failed_to_start_stream, e.getLocalizedMessage()));
        }

        dismiss();
    }

    /**
     * The label is changed by scanning the button's children for the first TextView; later
     * TextViews stay untouched, and if there is none the call changes nothing.
     */
    private void setSignInButtonText(int text) {
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);
            if (v instanceof TextView) {
                ((TextView) v).setText(requireContext().getString(text));
                break;
            }
        }
    }

    private void showError(String msg) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(msg);
        // Underline and title field switch to highlighted styling together; hideError restores
        // both, so the two methods must stay in step.
        titleUnderline.setBackgroundColor(0xFFFF2F2F);
        titleField.setHighlighted(true);
    }

    private void setProgressVisible(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            maskView.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
        }
    }

    private void updateHeaderVisibility() {
        // Any keyboard height above 0, or landscape orientation, swaps to the compact header to
        // save vertical space.
        boolean showSmallHeader = keyboardHeight > 0 || displayScaler.getOrientation().isLandscape();

        smallHeader.setVisible(showSmallHeader);
        largeHeader.setVisible(!showSmallHeader);
    }

    private void hideError() {
        errorText.setVisibility(View.GONE);
        errorText.setText(null);
        titleUnderline.setBackgroundColor(0xFFD0E2EA);
        titleField.setHighlighted(false);
    }

    /**
     * Setting any listener makes the mask clickable, so it consumes taps instead of letting them
     * fall through to the views beneath.
     */
    static private void onMaskClick(View v) {
        // do not dismiss on click outside
    }

    private void clearFields() {
        titleField.releaseFocus();
        descriptionField.releaseFocus();
    }

    private String getSavedDescription() {
        // Null or empty stored text becomes an empty string, so the field never receives null.
        return TextUtils.isEmpty(settings.getSavedDesc()) ?
                "" :
                settings.getSavedDesc();
    }

    private String getSavedTitle() {
        // Falls back to the localized default title when nothing usable is stored, so the title
        // field is never restored blank.
        return TextUtils.isEmpty(settings.getSavedTitle()) ?
                getString(R.string.youtube_stream_default_title) :
                settings.getSavedTitle();
    }

    @Inject
    void setSettings(StorageRegistry storageRegistry) {
        // Only the YouTube slice of the registry is kept; every later read and write goes through
        // it.
        this.settings = storageRegistry.getYoutubeStorage();
    }

    @Override
    public String getScreenName() {
        return "youtube_fragment";
    }

    private void onKeyboardHeightChanged(int value) {
        keyboardHeight = value;
        updateHeaderVisibility();
    }

    /**
     * Keyboard height reports are routed into onKeyboardHeightChanged, so the header toggles when
     * that value changes; registered in onResume and removed in onPause.
     */
    private final OnHeightChangeListener keyboardListener = this::onKeyboardHeightChanged;

    private void showPrivacyDialog(View v) {
        clearFields();
        privacyField.showSingleChoiceDialog(R.string.privacy_title, privacyNames, settings.getPrivacy(), this::onPrivacySelected);
    }

    private void updateCardElevation(ScrollView scroll, CardView card) {
        // Elevation is all-or-nothing: scrollY 0 gives 0, while any scroll, even scrollY 1, gives
        // scale(5).
        int height = scroll.getScrollY();
        float value = height == 0 ? 0f : 5f;
        card.setCardElevation(displayScaler.scale(value));
    }

    private void onRootClick(View v) {
        titleField.releaseFocus();
        descriptionField.releaseFocus();
        // Tapping the background also collapses the sign-in panel opened by a header expand
        // button.
        loginButtonPlaceholder.setVisibility(View.GONE);
    }

    private void onStartStreamClick(View v) {
        hideError();

        // The start button is disabled in onResume while signed out, so this guard only catches a
        // click that slips through.
        if (accountController.isSignedOut()) {
            LoggerFacade.info(TAG, "Unexpected call to stream to non-logged in facebook");
            return;
        }

        try {
            String title = titleField.getText();
            // A null or empty title stops here with the inline error under the title, not a
            // dialog.
            if (TextUtils.isEmpty(title)) {
                showError(getString(R.string.empty_title_error));
                return;
            }
            String desc = descriptionField.getText();
            // Example: a stored index of 1 picks privacyValues[1], the value matching
            // privacyNames[1] shown to the user.
            String privacy = privacyValues[settings.getPrivacy()];
            if (desc == null) {
                desc = "";
            }

            accountController.startBroadcast(title, desc, privacy);

            // Title and description are saved only after startBroadcast returns normally; if it
            // throws, its message goes to the error dialog and nothing is saved.
            settings.setSavedTitle(title);
            settings.setSavedDesc(desc);
        } catch (Exception e) {
            showErrorMessage(e.getMessage());
        }
    }

    private void onLargeHeaderClose(View v) {
        dismiss();
    }

    private void onLargeHeaderExpand(View v) {
        // Both header expand buttons reveal the same sign-in/out panel; isBlocking, onRootClick
        // and the sign-in callbacks hide it again.
        loginButtonPlaceholder.setVisibility(View.VISIBLE);
    }

    private void onSmallHeaderClose(View v) {
        dismiss();
    }

    private void onSmallHeaderExpand(View v) {
        loginButtonPlaceholder.setVisibility(View.VISIBLE);
    }

    private void onSignInClick(View v) {
        // One button toggles: while signed out it starts sign-in, passing true where onResume
        // passes false, and marks loginRequested so the next resume skips its own attempt;
        // otherwise it signs out.
        if (accountController.isSignedOut()) {
            accountController.signIn(getActivity(), true);
            loginRequested = true;
        } else {
            // Perform sign out
            accountController.signOut();
        }
    }

    @Override
    public boolean isBlocking() {
        // we block internal back action if user is signing in
        if (signingIn) {
            setProgressVisible(false);
            accountController.cancelSignIn();
            // this will prevent onStreamRequested from automatically start stream
            signingIn = false;
            suppressNextAuth = true;
            return true;
        }

        // Checked only when no sign-in is running: an open sign-in panel is closed and the back
        // press is consumed; otherwise back proceeds normally.
        if (loginButtonPlaceholder.getVisibility() == View.VISIBLE) {
            loginButtonPlaceholder.setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    private void onPrivacySelected(DialogInterface dialog, int which) {
        // The index of the chosen row is stored directly; onStartStreamClick and onResume read it
        // back to look up the value and the label.
        dialog.dismiss();
        privacyField.setText3(privacyNames[which]);
        settings.setPrivacy(which);
    }

    @Override
    public void dispatchEvent(Orientation orientation) {
        super.dispatchEvent(orientation);
        // Runs after the base handling, because landscape alone forces the small header.
        updateHeaderVisibility();
    }

    @Override
    public void onSignedIn() {
        loginButtonPlaceholder.setVisibility(View.GONE);
        // auth header
        largeHeader.updateAccount(accountController.getAccount());
        smallHeader.updateAccount(accountController.getAccount());

        setSignInButtonText(R.string.google_sign_out);
    }

    @Override
    public void showErrorMessage(String error) {
        // Any reported error ends a sign-in, so the flag is cleared before the dialog is posted to
        // the UI thread.
        signingIn = false;
        requireActivity().runOnUiThread(() -> showErrorDialog(error));
    }

    @Override
    public void onSignedOut() {
        loginButtonPlaceholder.setVisibility(View.GONE);
        // auth header
        largeHeader.updateAccount(null);
        smallHeader.updateAccount(null);
        // controls
        titleField.setTextCompact(null);
        descriptionField.setTextCompact(null);

        setSignInButtonText(R.string.google_sign_in);
    }

    /**
     * Parameter order is stream name, then ingestion address, and is swapped when passed on to
     * startYoutubeStream.
     */
    @Override
    public void onStreamRequested(String streamName, String ingestionAddress) {
        if (suppressNextAuth) {
            // One-shot: the flag is reset as it is consumed, so only the first stream request
            // after a cancelled sign-in is dropped.
            suppressNextAuth = false;
            return;
        }
        requireActivity().runOnUiThread(() -> startYoutubeStream(ingestionAddress, streamName));
    }

    @Override
    public void showErrorResource(int res) {
        showErrorMessage(getString(res));
    }

    @Override
    public void showToast(String text) {
        super.showToast(text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        accountController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAccountPermissionNeeded() {
        // requestGoogleSignIn is passed as the callback of the GET_ACCOUNTS request and continues
        // the controller's sign-in.
        permissionHelper.requestPermission(requireActivity(), Manifest.permission.GET_ACCOUNTS, this::requestGoogleSignIn);
    }

    @Override
    public void onSignInFinished() {
        signingIn = false;
    }

    @Override
    public void onSignInStarted() {
        signingIn = true;
        // onSignInFinished does not hide this overlay; it stays until a stream starts, an error
        // dialog opens, back cancels the sign-in, or the fragment pauses or resumes.
        setProgressVisible(true);
    }

    private void onHelpClick(DialogInterface dialog, int which) {
        // The dialog can outlive its activity, so a tap that arrives after detachment launches
        // nothing.
        if (getActivity() == null)
            return;

        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.youtube_streaming_howto)));
        Intent chooser = Intent.createChooser(browseIntent, getString(R.string.select_a_browser_title));
        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException anfe) {
            // When no app can handle the chooser, the failure is shown in the inline error field
            // under the title rather than in another dialog.
            showError(getString(R.string.web_browser_not_found));
        }
    }

    private void showErrorDialog(String message) {
        // Progress and mask are hidden first so the dialog does not sit above a spinner; Close
        // only dismisses, and Help opens the streaming guide.
        setProgressVisible(false);
        new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setNegativeButton(R.string.close, YoutubeFragment::onDialogNegativeClick)
                .setPositiveButton(R.string.help, this::onHelpClick)
                .show();
    }

    private static void onDialogNegativeClick(DialogInterface d, int which) {
        // just dismiss dialog
    }

    private void requestGoogleSignIn() {
        accountController.continueSignIn(requireActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreChildren(savedInstanceState);
        // Callbacks are registered before any view exists; onDestroy sets them back to null so the
        // controller drops its reference to the fragment.
        accountController.setCallbacks(this);

        View root = inflater.inflate(R.layout.youtube_fragment_layout, container, false);

        maskView = root.findViewById(R.id.mask);
        maskView.setOnClickListener(YoutubeFragment::onMaskClick);
        root.setOnClickListener(this::onRootClick);

        startButton = new ActionButton(root.findViewById(R.id.start_stream_button));
        startButton.setClickListener(this::onStartStreamClick);

        largeHeader = new LargeYoutubeHeader(root.findViewById(R.id.rtmp_header_large),
                this::onLargeHeaderClose,
                this::onLargeHeaderExpand);

        CardView smallHeaderCard = root.findViewById(R.id.rtmp_header_small);
        smallHeader = new SmallYoutubeHeader(smallHeaderCard,
                this::onSmallHeaderClose,
                this::onSmallHeaderExpand);

        loginButtonPlaceholder = root.findViewById(R.id.login_button_placeholder);
        progressBar = root.findViewById(R.id.progress_bar);

        // The sign-in button sits inside the placeholder panel, so it can only be reached after a
        // header expand makes the panel visible.
        signInButton = loginButtonPlaceholder.findViewById(R.id.google_login_button);
        signInButton.setOnClickListener(this::onSignInClick);

        FragmentActivity activity = requireActivity();

        titleField = new InputField(activity, root.findViewById(R.id.stream_title), R.string.stream_title);
        descriptionField = new InputField(activity, root.findViewById(R.id.stream_description), R.string.stream_description_title);
        titleUnderline = root.findViewById(R.id.stream_title_underline);
        descriptionField.setNoSuggestionsInput();

        errorText = root.findViewById(R.id.error_text);

        privacyNames = getResources().getStringArray(R.array.youtube_stream_privacy_names);
        privacyValues = getResources().getStringArray(R.array.youtube_stream_privacy_values);

        View privacyItemView = root.findViewById(R.id.privacy);
        // The first name is only an initial label; onResume replaces it with the stored choice.
        privacyField = new DualTextItem(privacyItemView, R.string.privacy_title, privacyNames[0]);
        privacyItemView.setOnClickListener(this::showPrivacyDialog);

        ScrollView streamSetupView = root.findViewById(R.id.stream_setup);
        ViewTreeObserver.OnScrollChangedListener scrollListener = () -> updateCardElevation(streamSetupView, smallHeaderCard);
        // Adding the listener on attach and removing it on detach ties each registration to the
        // current window's observer, so none is left on an old one.
        streamSetupView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // remove account controller reference
        accountController.setCallbacks(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keyboard reports stop while paused; onResume adds the listener again.
        listenerRegistry.removeListener(keyboardListener);

        clearFields();

        // Saved even when blank; getSavedTitle and getSavedDescription turn blanks back into
        // defaults on resume.
        settings.setSavedTitle(titleField.getText());
        settings.setSavedDesc(descriptionField.getText());
        setProgressVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        hideError();

        if (accountController.isSignedOut()) {
            // While signed out, storage is cleared before the fields are filled from it below, so
            // the earlier title and description are not restored.
            settings.clear();
            startButton.setEnabled(false);

            // Trace: first resume while signed out launches an attempt and sets the flag;
            // returning still signed out skips the attempt and resets it; the resume after that
            // tries again.
            if (!loginRequested) {
                accountController.signIn(getActivity(), false);
                loginRequested = true;
            } else {
                loginRequested = false;
            }
        }

        // A null account puts both headers into their no-account state.
        GoogleSignInAccount account = accountController.isSignedOut() ? null : accountController.getAccount();

        listenerRegistry.addListener(keyboardListener);

        largeHeader.updateAccount(account);
        smallHeader.updateAccount(account);
        startButton.setEnabled(!accountController.isSignedOut());

        setSignInButtonText(accountController.isSignedOut() ?
                R.string.google_sign_in :
                R.string.google_sign_out
        );

        loginButtonPlaceholder.setVisibility(View.GONE);

        titleField.setTextCompact(getSavedTitle());
        descriptionField.setTextCompact(getSavedDescription());

        privacyField.setText3(privacyNames[settings.getPrivacy()]);

        setProgressVisible(false);

        // keyboardHeight keeps its last reported value across the pause, so the header is chosen
        // from that value and the current orientation.
        updateHeaderVisibility();
    }
}
