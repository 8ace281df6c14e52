/*
 * Runs the YouTube target through the live stream host rule. openTarget opens the YouTube row's
 * fragment, and startSignIn taps the Google button and grants GET_ACCOUNTS. signIn then answers
 * the Google sign-in activity, either picking the first account or pressing back. The youTube
 * object serves the YouTube Data API calls on the web API host and records the broadcasts and
 * streams they make. It is built with the live rule's RTMP URL, so a started stream can be checked
 * against what the rule receives. setUp adds one Google account to the AccountManager before any
 * sign-in.
 */
package youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import androidx.fragment.app.FragmentActivity;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.Button;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.output.LiveStreamHost;
import app.output.OutputType;
import app.webapi.WebApiHost;

import com.bravaren.manycam.R;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import host.YouTubeStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Going live on YouTube (job B17) from the launcher activity: the broadcast-target dialog's YouTube
 * row opens YoutubeFragment, the user signs in on the Google sign-in stand-in and starts; the
 * broadcast and its bound stream are made on the YouTube Data API stand-in and the stream goes to
 * the local nginx; then the errors the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeFragmentTest {
    /**
     * The account added in setUp; the test expects the header to show its local part after
     * sign-in.
     */
    private static final String EMAIL = "tester@gmail.com";

    @Rule public WebApiHost webApiHost = new WebApiHost();
    /**
     * WebApiHost serves the HTTP side, and LiveStreamHost provides the preview, the outputs and
     * the RTMP URL handed to youTube.
     */
    @Rule public LiveStreamHost live = new LiveStreamHost();

    private YouTubeStandIn youTube;

    @Before
    public void setUp() {
        youTube = new YouTubeStandIn(webApiHost.host, live.rtmpUrl());
        // Adds the account through Robolectric's AccountManager shadow, so the sign-in has an
        // account of type com.google to offer.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(EMAIL, "com.google"));
    }

    /** Opens the screen and taps its Google button: the accounts permission, then the sign-in screen. */
    private View startSignIn() {
        View screen = live.openTarget(R.string.youtube, "youtube_fragment");
        ((ViewGroup) screen.findViewById(R.id.google_login_button)).getChildAt(0).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(live.preview.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
        // Answers the permission prompt by calling the activity's callback directly with a grant,
        // which lets the sign-in go on.
        live.preview.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        return screen;
    }

    private View signIn(boolean pickAccount) {
        View screen = startSignIn();
        // live.answer handles the sign-in activity once it starts: clicking the first row of its
        // content picks the account, and back cancels.
        live.answer(SignInHubActivity.class, chooser -> {
            if (pickAccount) {
                ((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
            } else {
                chooser.onBackPressed();
            }
        });
        return screen;
    }

    private static void start(View screen, String title) {
        ((EditText) screen.findViewById(R.id.stream_title).findViewById(R.id.item_text)).setText(title);
        screen.findViewById(R.id.start_stream_button).performClick();
    }

    /** The text of the screen's Google button: sign in, or sign out while signed in. */
    private static String googleButton(View screen) {
        return ((Button) ((ViewGroup) screen.findViewById(R.id.google_login_button)).getChildAt(0)).getText().toString();
    }

    private static String shownError() {
        // The message of the latest alert dialog, which is where the screen shows its errors.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void signsInGoesLiveOnABoundStreamStopsAndSignsOut() throws Exception {
        View screen = signIn(true);
        assertNotNull("the header shows the account's name", LiveStreamHost.find(screen, "tester"));
        assertEquals("Sign out", googleButton(screen));

        start(screen, "Morning show");
        // Waits for the stream record, because the API calls run off the test thread.
        LiveStreamHost.waitFor("the stream is made", () -> youTube.streams().size() == 1);
        JSONObject stream = youTube.streams().get(0);
        // The stream name the API gave in ingestionInfo is the name the RTMP host must receive.
        live.streamsTo(stream.getJSONObject("cdn").getJSONObject("ingestionInfo").getString("streamName"));
        JSONObject broadcast = youTube.broadcasts().get(0);
        assertEquals("Morning show", broadcast.getJSONObject("snippet").getString("title"));
        // The broadcast is bound to that stream by the stream's id.
        assertEquals(stream.getString("id"), broadcast.getJSONObject("contentDetails").getString("boundStreamId"));

        // Opening the target again while signed in, the same button now signs out.
        screen = live.openTarget(R.string.youtube, "youtube_fragment");
        ((ViewGroup) screen.findViewById(R.id.google_login_button)).getChildAt(0).performClick();
        // A final copy for the lambda, since screen was reassigned above.
        View signedOut = screen;
        LiveStreamHost.waitFor("signed out", () -> googleButton(signedOut).equals("Sign in with Google"));
        assertNotNull(LiveStreamHost.find(screen, "No account name"));
    }

    @Test
    public void anApiErrorIsShownWithTheApiMessage() throws Exception {
        View screen = signIn(true);
        // The text is 35 characters repeated 3 times, 105 in all, so the API refuses the broadcast
        // and the error carries its message.
        start(screen, "a title longer than YouTube takes, ".repeat(3));
        LiveStreamHost.waitFor("an error is shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shownError(), shownError().contains("longer than 100 characters"));
        // No broadcast is kept, and the live stream output never became active.
        assertTrue(youTube.broadcasts().isEmpty());
        assertFalse(live.outputs.isSourceActive(OutputType.LiveStream));
    }

    /** Back goes to the drawer's screen first: it cancels the sign-in, then closes the screen; then the activity's own. */
    @Test
    public void backCancelsTheSignInThenClosesTheScreenBeforeLeavingTheApp() throws Exception {
        View screen = startSignIn();
        Activity activity = live.preview.activity;
        // The visible progress bar marks the sign-in as under way.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());

        activity.onBackPressed();
        assertEquals("the sign-in is cancelled", View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
        activity.onBackPressed();
        LiveStreamHost.waitFor("the screen closes with the drawer", () -> ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("youtube_fragment") == null);
        // The first two backs were taken by the screen, and the third reaches the activity and
        // finishes it.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelledSignInIsShownAndLeavesTheAccountSignedOut() {
        View screen = signIn(false);
        // Backing out of the chooser shows the rejected-login string as an error, and the button
        // still offers to sign in.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.google_login_rejected), shownError());
        assertEquals("Sign in with Google", googleButton(screen));
        assertNotNull(LiveStreamHost.find(screen, "No account name"));
    }
}
