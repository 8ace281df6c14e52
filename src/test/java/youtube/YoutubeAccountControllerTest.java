package youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import app.webapi.WebApiHost;

import com.bravaren.manycam.R;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import host.YouTubeStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Going live on YouTube (job B17) as far as it runs without its screen: YoutubeAccountController
 * signs in through GoogleFramework (the sign-in screen's answer handed back as MainActivity
 * forwards it), makes the broadcast and its bound stream on the YouTube Data API stand-in and hands
 * the screen the stream name and ingestion address; then the errors it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeAccountControllerTest {
    private static final String INGESTION_ADDRESS = "rtmp://127.0.0.1:1935/live";
    private static final String EMAIL = "tester@gmail.com";

    @Rule public WebApiHost webApiHost = new WebApiHost();

    private YouTubeStandIn youTube;
    private Activity activity;
    private final YoutubeAccountController controller = new YoutubeAccountController();
    private final Screen screen = new Screen();

    /** What the screen hears. */
    private final class Screen implements YoutubeAccountController.YoutubeCallbacks {
        final List<String> events = new ArrayList<>();
        String streamName;
        String ingestionAddress;
        String error;

        @Override public void onSignedIn() { events.add("signed in"); }
        @Override public void onSignedOut() { events.add("signed out"); }
        @Override public void onAccountPermissionNeeded() { events.add("permission"); }
        @Override public void onSignInStarted() { events.add("started"); }
        @Override public void onSignInFinished() { events.add("finished"); }
        @Override public void showErrorMessage(String error) { this.error = error; }

        @Override
        public void showErrorResource(int res) {
            error = activity.getString(res);
        }

        @Override
        public void onStreamRequested(String streamName, String ingestionAddress) {
            this.streamName = streamName;
            this.ingestionAddress = ingestionAddress;
        }
    }

    @Before
    public void setUp() {
        youTube = new YouTubeStandIn(webApiHost.host, INGESTION_ADDRESS);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(AccountManager.get(activity)).addAccount(new Account(EMAIL, "com.google"));
        controller.setCallbacks(screen);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int wait = 0; wait < 200 && !condition.getAsBoolean(); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The user asks to sign in, grants the accounts permission and picks the account, or backs out. */
    private void signIn(boolean pickAccount) {
        controller.signIn(activity, true);
        assertEquals("permission", screen.events.get(screen.events.size() - 1));
        controller.continueSignIn(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        SignInHubActivity chooser = Robolectric.buildActivity(SignInHubActivity.class, started.intent).setup().get();
        if (pickAccount) {
            ((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        } else {
            chooser.onBackPressed();
        }
        controller.onActivityResult(started.requestCode, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    @Test
    public void signsInStartsABroadcastOnABoundStreamAndSignsOut() throws Exception {
        assertTrue(controller.isSignedOut());
        signIn(true);
        assertEquals(List.of("permission", "started", "signed in", "finished"), screen.events);
        assertEquals(EMAIL, controller.getAccount().getEmail());

        controller.startBroadcast("Morning show", "Live from the kitchen", "unlisted");
        waitFor("stream requested", () -> screen.streamName != null);
        assertEquals(INGESTION_ADDRESS, screen.ingestionAddress);
        JSONObject broadcast = youTube.broadcasts().get(0);
        JSONObject stream = youTube.streams().get(0);
        assertEquals(1, youTube.broadcasts().size());
        assertEquals("Morning show", broadcast.getJSONObject("snippet").getString("title"));
        assertEquals("unlisted", broadcast.getJSONObject("status").getString("privacyStatus"));
        assertEquals(stream.getString("id"), broadcast.getJSONObject("contentDetails").getString("boundStreamId"));
        assertEquals(screen.streamName, stream.getJSONObject("cdn").getJSONObject("ingestionInfo").getString("streamName"));

        controller.signOut();
        waitFor("signed out", controller::isSignedOut);
        assertEquals("signed out", screen.events.get(screen.events.size() - 1));
    }

    @Test
    public void anApiErrorIsReportedWithTheApiMessage() throws Exception {
        signIn(true);
        controller.startBroadcast("a title longer than YouTube takes, ".repeat(3), "", "public");
        waitFor("error reported", () -> screen.error != null);
        assertTrue(screen.error, screen.error.contains("longer than 100 characters"));
        assertEquals(null, screen.streamName);
        assertTrue(youTube.broadcasts().isEmpty());
    }

    @Test
    public void aCancelledSignInIsReportedAndLeavesTheAccountSignedOut() {
        signIn(false);
        assertEquals(activity.getString(R.string.google_login_rejected), screen.error);
        assertTrue(controller.isSignedOut());
        assertFalse(screen.events.contains("signed in"));
    }
}
