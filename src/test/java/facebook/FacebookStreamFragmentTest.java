/*
 * Opens the Facebook target through LiveStreamHost, answers the FacebookActivity login by tapping
 * its first content view or backing out, then drives the screen's pickers through
 * ShadowAlertDialog. GraphStandIn answers from the user JSON built before each test, so when a
 * test edits that object the graph's later answers change. The first test goes live on a page and
 * then logs out; the second expects the graph's error message on screen with no stream started;
 * the third checks the screen after a cancelled login.
 */
package facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.output.LiveStreamHost;
import app.output.OutputType;
import app.webapi.WebApiHost;

import com.bravaren.manycam.R;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;

import host.GraphStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Going live on Facebook (job B18) from the launcher activity: the broadcast-target dialog's
 * Facebook row opens FacebookStreamFragment, which logs in on the Facebook Login stand-in; the
 * user's groups and pages come from the Graph stand-in, and going live on a page makes its live
 * video there and streams to the local nginx; then the errors the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookStreamFragmentTest {
    @Rule public WebApiHost webApiHost = new WebApiHost();
    /**
     * Both rules feed the graph: the web API's host and the RTMP address the live video hands
     * back.
     */
    @Rule public LiveStreamHost live = new LiveStreamHost();

    private JSONObject user;
    private GraphStandIn graph;

    @Before
    public void setUp() throws Exception {
        // The user is a field so that a test can change its groups while it runs; org.json accepts
        // unquoted keys and single quotes.
        user = new JSONObject("{id: '1001', name: 'Ann',"
                + " groups: [{id: '2001', name: 'Cyclists'}, {id: '2002', name: 'Bakers'}],"
                + " pages: [{id: '3001', name: 'Ann Bakes'}, {id: '3002', name: 'Ann Rides'}]}");
        graph = new GraphStandIn(webApiHost.host, live.rtmpUrl(), user);
    }

    /** The SDK's current login outlives the test's application: log out as the user would. */
    @After
    public void logOut() {
        LoginManager.getInstance().logOut();
    }

    /** Opens the screen, which starts the login screen: the user logs in there, or backs out. */
    private View logIn(boolean proceed) {
        // The screen is opened from the broadcast-target dialog by its label and fragment tag, and
        // the login activity it starts is answered as it comes up.
        View screen = live.openTarget(R.string.facebook, "facebook_fragment");
        live.answer(FacebookActivity.class, login -> {
            if (proceed) {
                ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0).performClick();
            } else {
                login.onBackPressed();
            }
        });
        return screen;
    }

    /** Picks where to post (0 timeline, 1 group, 2 page), then opens the list of groups or pages. */
    private String[] listTargets(View screen, int whereTo) throws Exception {
        // Choosing where to post comes first, because the target list depends on it; 0 is the
        // timeline, 1 a group, 2 a page.
        screen.findViewById(R.id.where_to_post).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(whereTo);
        LiveStreamHost.idle();
        // Cleared so that the wait below finds the target list, not the where-to-post dialog,
        // which is still the latest.
        ShadowAlertDialog.reset();
        screen.findViewById(R.id.where_to_post_target).performClick();
        LiveStreamHost.waitFor("the list shows", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The list is left open, so the caller can click one of its items.
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].toString();
        }
        return names;
    }

    private static void start(View screen, String title) {
        ((EditText) screen.findViewById(R.id.stream_title).findViewById(R.id.item_text)).setText(title);
        screen.findViewById(R.id.start_stream_button).performClick();
    }

    @Test
    public void logsInListsGroupsAndPagesGoesLiveOnAPageAndLogsOut() throws Exception {
        View screen = logIn(true);
        assertEquals("logged in, the screen offers the start", View.VISIBLE, screen.findViewById(R.id.start_stream_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.facebook_login_button_large).getVisibility());
        assertArrayEquals(new String[] {"Cyclists", "Bakers"}, listTargets(screen, 1));
        assertArrayEquals(new String[] {"Ann Bakes", "Ann Rides"}, listTargets(screen, 2));
        // Item 1 of the pages is the second page, id 3002, which the live video must target.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        start(screen, "Sunday ride");
        LiveStreamHost.waitFor("the live video is made", () -> graph.liveVideos().size() == 1);
        JSONObject video = graph.liveVideos().get(0);
        assertEquals("3002", video.getString("target"));
        assertEquals("Sunday ride", video.getString("title"));
        // The stream has to reach the RTMP server under the live video's id.
        live.streamsTo(video.getString("id"));

        // Opened again, the screen still shows the chosen page.
        screen = live.openTarget(R.string.facebook, "facebook_fragment");
        assertEquals("Ann Rides", ((TextView) screen.findViewById(R.id.where_to_post_target).findViewById(R.id.item_text)).getText().toString());
        screen.findViewById(R.id.facebook_login_button).performClick();
        // A copy the lambda can capture, because screen has been reassigned.
        View loggedOut = screen;
        LiveStreamHost.waitFor("logged out, the screen offers the login again", () -> loggedOut.findViewById(
                R.id.facebook_login_button_large).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.start_stream_button).getVisibility());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void aGraphErrorOnLiveVideosIsShownWithTheGraphMessage() throws Exception {
        View screen = logIn(true);
        listTargets(screen, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // the user leaves the group before going live in it
        user.getJSONArray("groups").remove(0);
        // Cleared so that the target list's dialog cannot be taken for the error dialog.
        ShadowAlertDialog.reset();
        start(screen, "Club ride");
        LiveStreamHost.waitFor("an error is shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shown, shown.contains("object 2001 does not exist"));
        assertTrue(graph.liveVideos().isEmpty());
        // The failure leaves the live-stream output inactive.
        assertFalse(live.outputs.isSourceActive(OutputType.LiveStream));
    }

    @Test
    public void aCancelledLoginLeavesTheScreenWithItsLoginButtonAndTheUserLoggedOut() throws Exception {
        // The screen stops listening while the activity is paused under the login screen, so it
        // learns of the cancel as it resumes: it stays, and offers the login again.
        View screen = logIn(false);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.facebook_login_button_large).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.start_stream_button).getVisibility());
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
