package app.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import app.webapi.WebApiHost;

import com.facebook.FacebookActivity;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;

import facebook.GroupInfo;
import facebook.PageInfo;

import host.GraphStandIn;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Going live on Facebook (job B18) as far as it runs without its screen: FacebookLiveManager logs
 * in (the login screen's answer handed back as MainActivity forwards it), lists the user's groups
 * and pages from the Graph stand-in and makes a live video on a page, whose secure_stream_url the
 * screen splits into server and key; then the errors it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLiveManagerTest {
    private static final String RTMP_URL = "rtmp://127.0.0.1:1935/live";

    @Rule public WebApiHost webApiHost = new WebApiHost();

    private GraphStandIn graph;
    private Activity activity;
    private final FacebookLiveManager manager = new FacebookLiveManager();
    private final Screen screen = new Screen();

    /** What the screen hears. */
    private static final class Screen implements FacebookLiveManager.StreamListener, FacebookLiveManager.StatusListener {
        GroupInfo[] groups;
        PageInfo[] pages;
        String videoId;
        String streamUrl;
        String status;
        boolean loggedOut;

        @Override public void onAccessTokenChanged(Profile profile) { }
        @Override public void onStarting() { status = "starting"; }
        @Override public void onPagesLoaded(PageInfo[] pages) { this.pages = pages; }
        @Override public void onGroupsLoaded(GroupInfo[] groups) { this.groups = groups; }
        @Override public void onLoginError(String message) { status = "error: " + message; }
        @Override public void onLoginSucceeded() { status = "logged in"; }
        @Override public void onLoginCancelled() { status = "cancelled"; }

        @Override
        public void onStreamReady(String videoId, String streamUrl) {
            this.videoId = videoId;
            this.streamUrl = streamUrl;
        }
    }

    @Before
    public void setUp() throws Exception {
        graph = new GraphStandIn(webApiHost.host, RTMP_URL, new JSONObject("{id: '1001', name: 'Ann',"
                + " groups: [{id: '2001', name: 'Cyclists'}],"
                + " pages: [{id: '3001', name: 'Ann Bakes'}, {id: '3002', name: 'Ann Rides'}]}"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.setResources(activity.getResources());
        manager.setListener(screen);
        manager.setStatusListener(screen);
        manager.setLoginCallback(() -> screen.loggedOut = true);
    }

    @After
    public void logOut() {
        LoginManager.getInstance().logOut();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int wait = 0; wait < 200 && !condition.getAsBoolean(); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The user logs in on the login screen, or backs out of it. */
    private void logIn(boolean proceed) {
        manager.logIn(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        FacebookActivity login = Robolectric.buildActivity(FacebookActivity.class, started.intent).setup().get();
        if (proceed) {
            ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0).performClick();
        } else {
            login.onBackPressed();
        }
        manager.onActivityResult(started.requestCode, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    private Bundle title(String title) {
        Bundle params = new Bundle();
        params.putString("title", title);
        return params;
    }

    @Test
    public void logsInListsGroupsAndPagesGoesLiveOnAPageAndLogsOut() throws Exception {
        assertTrue(manager.needsLogin());
        logIn(true);
        assertEquals("logged in", screen.status);
        assertFalse(manager.needsLogin());
        for (String permission : FacebookLiveManager.PERMISSIONS) {
            assertFalse(permission, manager.lacksPermission(permission));
        }

        manager.requestGroups();
        manager.requestPages();
        waitFor("groups and pages", () -> screen.groups != null && screen.pages != null);
        assertEquals("Cyclists", screen.groups[0].name);
        assertArrayEquals(new String[]{"Ann Bakes", "Ann Rides"}, new String[]{screen.pages[0].name, screen.pages[1].name});

        PageInfo page = manager.getPages()[1];
        manager.startStreaming(page.id, title("Sunday ride"), page.accessToken);
        assertEquals("starting", screen.status);
        waitFor("live video", () -> screen.streamUrl != null);
        JSONObject video = graph.liveVideos().get(0);
        assertEquals(page.id, video.getString("target"));
        assertEquals("Sunday ride", video.getString("title"));
        assertEquals(video.getString("id"), screen.videoId);
        // as the screen splits it: the server before the video id, the key from the id on
        int key = screen.streamUrl.indexOf(screen.videoId);
        assertEquals(RTMP_URL, screen.streamUrl.substring(0, key - 1));
        assertEquals(video.getString("secure_stream_url"), RTMP_URL + "/" + screen.streamUrl.substring(key));

        new LoginButton(activity).performClick();
        assertTrue(screen.loggedOut);
        assertTrue(manager.needsLogin());
        assertNull(manager.getGroups());
    }

    @Test
    public void aGraphErrorOnLiveVideosIsReportedWithTheGraphMessage() throws Exception {
        logIn(true);
        // a page takes live videos only with its own page token, not the user's
        manager.startStreaming("3001", title("Bake-off"), null);
        waitFor("error reported", () -> screen.status.startsWith("error"));
        assertTrue(screen.status, screen.status.contains("(#200)"));
        assertNull(screen.streamUrl);
        assertTrue(graph.liveVideos().isEmpty());
    }

    @Test
    public void aCancelledLoginIsReportedAndLeavesTheUserLoggedOut() {
        logIn(false);
        assertEquals("cancelled", screen.status);
        assertTrue(manager.needsLogin());
    }
}
