/*
 * Runs the account flows against the WebApiHost rule's server, the way a user reaches them from
 * the launcher activity. The flows are sign-up, login, a wrong password, Facebook login, web login
 * and the forgot-password link. openLoginSelection starts one LivePreview per test and keeps its
 * activity in fields. Every other helper finds fragments by tag in that activity. All waits go
 * through LivePreview.waitFor, since results come back asynchronously. Sign-in state is read from
 * the AccountManager held by the activity-scoped SocialLoginViewModel.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.contacts.AccountManager;
import app.preview.LivePreview;
import app.webapi.WebApiHost;
import com.bravaren.manycam.R;
import com.bravaren.manycam.service.FCMReceiverService;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import ui.settings.ProfileFragment;

import java.net.URL;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The account jobs from the launcher activity, through the login screens that the settings'
 * account row opens, against the web API stand-in: sign up then log in (the settings open the
 * unverified account's profile each time), a wrong password, Facebook login, the web login (the
 * test does the browser's part and FCM's delivery), and the forgot-password link.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * A fresh web API server for each test, so accounts made in one test are not seen by the next.
     */
    @Rule public WebApiHost webApiHost = new WebApiHost();
    /**
     * Both fields are set only by openLoginSelection, so every helper that reads activity needs
     * that call to have run earlier in the test.
     */
    private LivePreview preview;
    private FragmentActivity activity;

    @After
    public void stopPreview() throws Exception {
        // Clears any Facebook SDK login a test left behind, so the Facebook tests start from the
        // logged-out state.
        LoginManager.getInstance().logOut();
        // The preview is null when a test fails before openLoginSelection runs, for example if the
        // sign-up on the server throws.
        if (preview != null) {
            preview.stop();
        }
    }

    /** Opens the login selection as a user does: the settings button, then the account row, logged out. */
    private View openLoginSelection() throws Exception {
        // Only the first call starts the preview, so logging in again after a logout happens in
        // the same activity.
        if (preview == null) {
            preview = LivePreview.start();
            activity = (FragmentActivity) preview.activity;
        }
        // The settings button is pressed only while the account row is off screen. A second call
        // in the same test therefore goes straight to the row.
        if (activity.findViewById(R.id.account_data) == null) {
            activity.findViewById(R.id.settings_button).performClick();
        }
        // Waiting for the row's top text to read the login title ensures a click opens the login
        // screens, not the profile of a signed-in account.
        LivePreview.waitFor("the account row offers the login", () -> activity.findViewById(R.id.account_data) != null
                && activity.getString(R.string.title_login).equals(
                        ((TextView) activity.findViewById(R.id.account_top_text_field)).getText().toString()));
        activity.findViewById(R.id.account_data).performClick();
        return screen(LoginSelectionFragment.getSelectionKey());
    }

    private View screen(String tag) throws Exception {
        LivePreview.waitFor(tag + " shows", () -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // A fragment can be found by tag before it is resumed or has a view, so all three are
            // checked.
            return fragment != null && fragment.isResumed() && fragment.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void type(View screen, int field, String text) {
        ((EditText) screen.findViewById(field).findViewById(R.id.item_text)).setText(text);
    }

    private AccountManager account() {
        return new ViewModelProvider(activity).get(SocialLoginViewModel.class).getAccount();
    }

    private boolean signedIn() {
        // blockingFirst takes the stream's first value. An empty Optional counts as signed out.
        return account().getUserStateStream().blockingFirst().orElse(false);
    }

    private void waitSignedInAndClosed() throws Exception {
        LivePreview.waitFor("signed in", this::signedIn);
        // The selection fragment's tag disappearing means the whole login stack has closed.
        LivePreview.waitFor("the login screens close", () -> activity.getSupportFragmentManager()
                .findFragmentByTag(LoginSelectionFragment.getSelectionKey()) == null);
    }

    /** The profile, which the settings open by themselves for an unverified email, once its dialog shows. */
    private View profileWithItsDialog() throws Exception {
        View profile = screen(ProfileFragment.Companion.getFRAGMENT_ID());
        // Waiting on the dialog too means the profile's own start-up, including the dialog, has
        // finished before the caller acts on it.
        screen("VerifyEmailDialog");
        return profile;
    }

    /** The Facebook button, its login screen's button, and the login's result handed back; returns the selection screen. */
    private View continueWithFacebook() throws Exception {
        View selection = openLoginSelection();
        selection.findViewById(R.id.continue_with_facebook_button).performClick();
        // The Facebook button starts FacebookActivity for a result. Its intent is taken here and
        // used to build that activity directly.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        FacebookActivity login = Robolectric.buildActivity(FacebookActivity.class, started.intent).setup().get();
        ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Hands the Facebook screen's result code and data back to the launcher activity, as the
        // platform would on return.
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return selection;
    }

    private View logInScreen() throws Exception {
        openLoginSelection().findViewById(R.id.login_button).performClick();
        return screen(LoginFragment.Companion.getFragmentId());
    }

    @Test
    public void signUpThenLogIn() throws Exception {
        openLoginSelection().findViewById(R.id.sign_up_button).performClick();
        View signUp = screen(SignUpFragment.Companion.getFragmentId());
        type(signUp, R.id.user_name, "ann@example.com");
        type(signUp, R.id.password, "Secret-42");
        signUp.findViewById(R.id.sign_up_button).performClick();
        waitSignedInAndClosed();

        // The settings open the profile; its logout button signs out. Logging in again opens the
        // same profile a second time.
        View profile = profileWithItsDialog();
        // The dialog is closed before the logout button is pressed, since it covers the profile.
        screen("VerifyEmailDialog").findViewById(R.id.button_close).performClick();
        profile.findViewById(R.id.logout_button).performClick();
        // Login must not start until the logout has taken effect. Otherwise the account row would
        // still show the profile, not the login title.
        LivePreview.waitFor("signed out", () -> !signedIn());
        View logIn = logInScreen();
        type(logIn, R.id.user_name, "ann@example.com");
        type(logIn, R.id.password, "Secret-42");
        logIn.findViewById(R.id.login_button).performClick();
        waitSignedInAndClosed();
        profileWithItsDialog();
    }

    @Test
    public void aWrongPasswordShowsTheError() throws Exception {
        // The account exists on the server, so the failure can only come from the password.
        WebApiHost.signUp("bob@example.com", "right-one");
        View logIn = logInScreen();
        type(logIn, R.id.user_name, "bob@example.com");
        type(logIn, R.id.password, "wrong-one");
        logIn.findViewById(R.id.login_button).performClick();
        TextView error = logIn.findViewById(R.id.error_text);
        LivePreview.waitFor("the error shows", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.incorrect_name_pass), error.getText().toString());
        // A failed login must leave the user state signed out.
        assertTrue(!signedIn());
    }

    @Test
    public void facebookLogin() throws Exception {
        continueWithFacebook();
        waitSignedInAndClosed();
    }

    @Test
    public void aFacebookLoginLeftWhileItLinksLeavesTheScreenUsable() throws Exception {
        View selection = continueWithFacebook();
        View mask = selection.findViewById(R.id.mask);
        // The mask covers the selection screen while the Facebook result is being linked to an
        // account.
        assertEquals("the link is under way", View.VISIBLE, mask.getVisibility());

        // Pausing and resuming the activity in the middle of the link must hide the mask, leaving
        // the screen usable.
        preview.controller.pause();
        preview.controller.resume();
        assertEquals(View.GONE, mask.getVisibility());
    }

    @Test
    public void webLoginEndsSignedIn() throws Exception {
        View selection = openLoginSelection();
        selection.findViewById(R.id.continue_with_google_button).performClick();
        // The Google button starts a chooser that wraps the real VIEW intent; the intent inside is
        // unpacked below.
        LivePreview.waitFor("a browser chooser opens", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());

        // The browser's part: the user signs in on the page, and the server pushes social_auth.
        HttpsURLConnection page = (HttpsURLConnection) new URL(view.getData().toString()).openConnection();
        assertEquals(200, page.getResponseCode());
        FCMReceiverService service = Robolectric.setupService(FCMReceiverService.class);
        // Delivers every push the server queued for this device's FCM token. Each arrives as a
        // data message under the key "message", as FCM would deliver it.
        for (JSONObject push : webApiHost.server.takePushes(FirebaseMessaging.getInstance().getToken().getResult())) {
            service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", push.toString())));
        }
        waitSignedInAndClosed();
    }

    @Test
    public void forgotPasswordOpensTheLinkInABrowser() throws Exception {
        TextView link = logInScreen().findViewById(R.id.forgot_password_button);
        // The link is a URLSpan in the text, not a click listener, so its onClick is invoked
        // directly.
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
        spans[0].onClick(link);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The started VIEW intent must carry exactly the span's URL.
        assertEquals(Uri.parse(spans[0].getURL()), opened.getData());
    }
}
