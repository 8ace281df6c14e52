/*
 * Drives the call screens end to end under Robolectric against the WebApiHost rule's server. Each
 * test links two accounts, starts the live preview activity and acts through clicks and web API
 * calls. Call screen views are looked up by the call_screen tag, so a null lookup means the screen
 * is gone. Tests that change RxJava hooks reset them in finally, so later tests get the real
 * schedulers.
 */
package app.contacts;

import static app.webapi.WebApiHost.contactOf;
import static app.webapi.WebApiHost.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import androidx.lifecycle.ViewModelProvider;

import app.call.VideoCallInput;
import app.call.VideoCallManager;
import app.functional.Optional;
import app.preview.LivePreview;
import app.topbar.MainViewModel;
import app.webapi.WebApi;
import app.webapi.WebApiHost;
import com.bravaren.manycam.CallMode;
import com.bravaren.manycam.R;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.DevicePeer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The call screens from the launcher activity: Ann, signed in on the app, calls her contact Bob
 * (whose socket hears the invitation) and hangs up; Bob calls Ann through the web API before she
 * has opened her contacts and she declines on the incoming screen, or answers Bob's end (the peer
 * stand-in) and talks, or lets it ring out.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {
    @Rule public WebApiHost webApiHost = new WebApiHost();

    private String ann;
    private String bob;
    private LivePreview preview;
    private Activity activity;
    private SocketConnection bobsSocket;

    @Before
    public void signInAndLink() throws Exception {
        ann = WebApiHost.signUp("ann@example.com", "secret1");
        bob = WebApiHost.signUp("bob@example.com", "secret2");
        new WebApi().updateContactProfileAsync(Optional.of(ann), Optional.empty(), Optional.of("Ann"), Optional.of("Lee"), Optional.empty()).blockingGet();
        new StunHostsLoader().loginState.setToken(Optional.of(ann));
        link(bob, "ann@example.com", ann);
        preview = LivePreview.start();
        activity = preview.activity;
    }

    @After
    public void stop() throws Exception {
        if (bobsSocket != null) {
            bobsSocket.close().blockingAwait();
        }
        if (preview != null) {
            preview.stop();
        }
    }

    private View callScreen(int id) {
        // Returns null both when the fragment is absent and when its view is not created yet, so
        // waitFor conditions can poll before and after the screen exists.
        androidx.fragment.app.Fragment screen = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("call_screen");
        return screen == null || screen.getView() == null ? null : screen.getView().findViewById(id);
    }

    private MainViewModel app() {
        return new ViewModelProvider((FragmentActivity) activity).get(MainViewModel.class);
    }

    private VideoCallManager calls() {
        return app().videoCallManager;
    }

    /**
     * The app hears an invitation once its socket (the graph's one, which the activity holds while
     * it lives) is authorized: the contact list need not have been opened. Bob's own socket hears
     * Ann come online.
     */
    private void annIsOnline() throws Exception {
        // contactOf(bob) is Bob's entry for Ann, so its user_id is Ann's id, which her presence
        // events carry as a string.
        String annsId = Integer.toString(contactOf(bob).getInt("user_id"));
        List<JSONObject> bobHears = new CopyOnWriteArrayList<>();
        bobsSocket = new SocketConnection();
        // Events are collected from before the connect call onward, so the presence event cannot
        // slip past between connect and the wait.
        bobsSocket.getMessageEvents().subscribe(bobHears::add);
        assertEquals(SocketConnection.ConnectResult.Connected, bobsSocket.connect(Optional.of(bob)).blockingGet());
        LivePreview.waitFor("Ann's socket is up", () -> bobHears.stream().anyMatch(event -> event.optString("command").equals("contact_status")
                && event.optJSONObject("data").optString("user_id").equals(annsId) && event.optJSONObject("data").optString("status").equals("online")));
    }

    @Test
    public void aCallToAContactShowsTheOutgoingScreenUntilHangUp() throws Exception {
        // A local socket shadows the field, so this test closes it itself at the end and stop()
        // leaves it alone.
        SocketConnection bobsSocket = new SocketConnection();
        BlockingQueue<JSONObject> bobHears = new LinkedBlockingQueue<>();
        bobsSocket.getMessageEvents().subscribe(bobHears::add);
        assertEquals(SocketConnection.ConnectResult.Connected, bobsSocket.connect(Optional.of(bob)).blockingGet());
        activity.findViewById(R.id.contacts_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LivePreview.waitFor("Bob's row with its call button", () -> activity.findViewById(R.id.call_button) != null
                && activity.findViewById(R.id.call_button).isShown());
        activity.findViewById(R.id.call_button).performClick();
        LivePreview.waitFor("the outgoing screen shows", () -> callScreen(R.id.hang_up_button) != null);
        JSONObject invitation;
        // Other events such as presence can arrive first, so polling skips them until the
        // invitation. Each poll fails the test after 10 seconds of silence.
        do {
            invitation = bobHears.poll(10, TimeUnit.SECONDS);
            assertNotNull("Bob hears the invitation", invitation);
        } while (!invitation.optString("command").equals("video_call_invitation"));
        // The invitation's sender must be Ann, whose id is the user_id of Bob's entry for her.
        assertEquals(contactOf(bob).getInt("user_id"), invitation.getJSONObject("data").getJSONObject("from").getInt("user_id"));

        callScreen(R.id.hang_up_button).performClick();
        LivePreview.waitFor("the outgoing screen is gone", () -> callScreen(R.id.hang_up_button) == null);
        // After hang-up the manager itself must be idle, not just the screen hidden.
        assertFalse(calls().isBusy());
        // The unanswered call's report comes to the chat.
        JSONObject report;
        do {
            report = bobHears.poll(10, TimeUnit.SECONDS);
            assertNotNull("Bob hears the call's report", report);
        } while (!report.optString("command").equals("channel_message"));
        // A call the caller ends before an answer is reported with status no_reply in the call
        // extension.
        assertEquals("no_reply", report.getJSONObject("data").getJSONObject("extensions").getJSONObject("call").getString("status"));
        bobsSocket.close().blockingAwait();
    }

    @Test
    public void aCallFromAContactShowsTheIncomingScreenUntilDeclined() throws Exception {
        annIsOnline();
        String annsId = Integer.toString(contactOf(bob).getInt("user_id"));
        // Opening the channel as Bob starts the call to Ann through the web API, and her app hears
        // it over its socket.
        new WebApi().getChannel(Optional.of(bob), Optional.of(annsId)).blockingGet();
        LivePreview.waitFor("the incoming screen shows", () -> callScreen(R.id.call_button) != null
                && callScreen(R.id.call_button).getVisibility() == View.VISIBLE);

        // On the incoming screen the camera button declines; the wait is for the whole screen to
        // leave.
        callScreen(R.id.camera_button).performClick();
        LivePreview.waitFor("the incoming screen is gone", () -> callScreen(R.id.camera_button) == null);
    }

    @Test
    public void aCallFromAContactAnsweredTalksSwitchesTheLiveSideAndHangsUp() throws Exception {
        // Bob's end of the call: the peer stand-in on his account.
        DevicePeer bobsEnd = new DevicePeer(webApiHost.server, "bob@example.com", "Bob's phone", new JSONArray(), 640, 360);
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // Undeliverable Rx errors are collected instead of thrown, so the last assertion can show
        // any that happened during the call.
        RxJavaPlugins.setErrorHandler(uncaught::add);
        try {
            annIsOnline();
            String annsId = Integer.toString(contactOf(bob).getInt("user_id"));
            // Bob's end dials the channel id from his getChannel result and first reports joined.
            bobsEnd.call(new WebApi().getChannel(Optional.of(bob), Optional.of(annsId)).blockingGet()
                    .getJSONObject("result").getJSONObject("data").getString("channel"));
            assertEquals("joined", bobsEnd.events.poll(10, TimeUnit.SECONDS));
            LivePreview.waitFor("the incoming screen shows", () -> callScreen(R.id.call_button) != null
                    && callScreen(R.id.call_button).getVisibility() == View.VISIBLE);

            callScreen(R.id.call_button).performClick();
            VideoCallManager calls = calls();
            // The manager is captured once, so the later waits watch the same instance even after
            // the call ends.
            LivePreview.waitFor("Ann talks with Bob", calls::isTalking);
            assertEquals("connected", bobsEnd.events.poll(10, TimeUnit.SECONDS));
            LivePreview.waitFor("the incoming screen is gone", () -> callScreen(R.id.call_button) == null);
            LivePreview.waitFor("Bob gets Ann's video", () -> bobsEnd.framesReceived.get() > 0);
            // the live box shows the hidden box, which holds Bob's video, in CallInputInLive
            assertEquals(CallMode.CallInputInLive, app().getSettings().getVideoMode());
            // With the call input in the live box, the video layer's fallback source is the remote
            // video, which must be ready by now.
            VideoCallInput bobsVideo = (VideoCallInput) app().getVideoLayer().getFallback().currentSource();
            assertTrue(bobsVideo.isReady());

            // switchMode toggles from the call input to Ann's own output in the live box.
            calls.switchMode();
            assertEquals("the live box shows Ann's own box", CallMode.CallOutputInLive, app().getSettings().getVideoMode());

            activity.findViewById(R.id.central_button).performClick();
            LivePreview.waitFor("the call is over", () -> !calls.isBusy());
            assertEquals("nothing failed unseen", Collections.emptyList(), uncaught);
        } finally {
            // Resets the error handler even when an assertion failed, and stops Bob's end last.
            RxJavaPlugins.reset();
            bobsEnd.stop();
        }
    }

    @Test
    public void anUnansweredCallEndsAfter60Seconds() throws Exception {
        TestScheduler clock = new TestScheduler();
        annIsOnline();
        // The session's timer runs on the computation scheduler, here a test clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            new WebApi().getChannel(Optional.of(bob), Optional.of(Integer.toString(contactOf(bob).getInt("user_id")))).blockingGet();
            LivePreview.waitFor("the incoming screen shows", () -> callScreen(R.id.call_button) != null);

            // At 59 seconds, one short of the limit, the screen must still be there after the main
            // looper drains its pending work.
            clock.advanceTimeBy(59, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull("still ringing at 59 s", callScreen(R.id.call_button));
            // The last second reaches 60 and lets the timer fire; the wait then gives the hang-up
            // time to reach the UI.
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            LivePreview.waitFor("the incoming screen is gone at 60 s", () -> callScreen(R.id.call_button) == null);
            assertFalse(calls().isBusy());
        } finally {
            RxJavaPlugins.reset();
        }
    }
}
