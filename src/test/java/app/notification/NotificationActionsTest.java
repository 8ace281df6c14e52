/*
 * Checks what an FCM push does to notifications and in-app prompts. Each push is handed to a
 * freshly set-up FCMReceiverService, just as FCM would deliver it. Call pushes post a heads-up
 * notification through IncomingCallHeadsUpService. Its answer action opens MainActivity on the
 * accepted call, and its decline action declines the call. Device requests (connect_as_source)
 * either post a notification or, while a LivePreview runs, show a confirmation dialog. Either way,
 * accepting must start the DevicePeer receiving this phone's frames.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraMetadata;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.call.VideoCallManager;
import app.functional.Optional;
import app.login.LoginViewModel;
import app.preview.LivePreview;
import app.webapi.WebApi;
import app.webapi.WebApiHost;
import com.bravaren.manycam.remote.fcm.IncomingCallHeadsUpService;
import com.bravaren.manycam.service.FCMReceiverService;
import com.bravaren.manycam.ui.activity.start.MainActivity;
import com.bravaren.manycam.ui.activity.start.call.IncomingCallFragment;
import com.google.firebase.messaging.RemoteMessage;
import host.DevicePeer;
import j8.IncomingCallViewModel;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The notifications a push posts while the launcher activity is not running, and their actions:
 * a contact's call (answer opens the app on the accepted call; decline declines) and another
 * device's request for this phone's video (accept sends it); in the app, the request is confirmed
 * in a dialog as the settings ask.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {
    @Rule public WebApiHost webApiHost = new WebApiHost();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * The JSON goes under the key "message", which is the only data entry the pushes here carry.
     */
    private static void push(JSONObject message) {
        Robolectric.setupService(FCMReceiverService.class)
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("message", message.toString())));
    }

    /** Bob calls Ann, whose app is not running: the web API stand-in pushes the call. */
    private VideoCallManager bobCallsAnn() throws Exception {
        // Two accounts are signed up on the server, and the app logs in as the one being called.
        String ann = WebApiHost.signUp("ann@example.com", "secret1");
        String bob = WebApiHost.signUp("bob@example.com", "secret2");
        new LoginViewModel().login("ann@example.com", "secret1").blockingGet();
        // Links the caller's account to the callee's email so the two are contacts, which
        // getChannel below needs.
        WebApiHost.link(bob, "ann@example.com", ann);
        // Asks the web API, as the caller, for a call channel with its contact, and takes the
        // channel name from result.data.channel.
        String channel = new WebApi().getChannel(Optional.of(bob), Optional.of(Integer.toString(WebApiHost.contactOf(bob).getInt("user_id"))))
                .blockingGet().getJSONObject("result").getJSONObject("data").getString("channel");
        // The pushed call names that channel, and "Bob" is the contact_name the notification must
        // show.
        push(new JSONObject().put("type", "GUESTS_VIDEO_CALL").put("user_id", Integer.toString(WebApiHost.contactOf(ann).getInt("user_id")))
                .put("channel", channel).put("contact_name", "Bob"));
        // The platform starts the service the notification manager asks for.
        Robolectric.buildService(IncomingCallHeadsUpService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The graph's one call manager, as the call screens reach it.
        return new IncomingCallViewModel().getVideoCallManager();
    }

    /** The action opens the launcher activity, with the cameras in place. */
    private LivePreview open(Notification.Action action) throws Exception {
        // Sending the action's PendingIntent records the activity it starts, which is taken and
        // checked next.
        action.actionIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Cameras are added before the activity is built so that CameraX can find a back camera to
        // open.
        LivePreview.addCameras();
        LivePreview preview = LivePreview.attach(Robolectric.buildActivity(MainActivity.class, opened).setup().get());
        LivePreview.waitFor("CameraX opens the back camera", () -> LivePreview.isOpen(CameraMetadata.LENS_FACING_BACK));
        return preview;
    }

    private Notification posted() {
        // Exactly one notification must be posted. Fewer or more fails the test here, not later.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void aPushedCallsAnswerOpensTheAppOnTheAcceptedCall() throws Exception {
        VideoCallManager calls = bobCallsAnn();
        Notification call = posted();
        assertEquals("Bob", shadowOf(call).getContentText().toString());
        // The call is requested but not yet accepted before the answer action is used.
        assertTrue(calls.isIncomingRequested());

        LivePreview preview = open(call.actions[0]);
        try {
            LivePreview.waitFor("the incoming call screen shows", () -> ((FragmentActivity) preview.activity)
                    .getSupportFragmentManager().findFragmentByTag("call_screen") instanceof IncomingCallFragment);
            // Accepting ends the requested state and leaves the manager busy with the call.
            LivePreview.waitFor("the call is accepted", () -> !calls.isIncomingRequested());
            assertTrue(calls.isBusy());
            LivePreview.waitFor("the call notification goes", () -> shadowOf(notifications).getAllNotifications().isEmpty());
        } finally {
            preview.stop();
        }
    }

    @Test
    public void aPushedCallsDeclineDeclinesIt() throws Exception {
        VideoCallManager calls = bobCallsAnn();
        // The second action is the decline. It must end the call and remove its notification
        // without opening the app.
        posted().actions[1].actionIntent.send();
        LivePreview.waitFor("the call is declined", () -> !calls.isBusy());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** The settings' default: an in-app request waits for the user's accept in a dialog. */
    @Test
    public void anInAppDeviceRequestWaitsForTheUsersConfirmation() throws Exception {
        DevicePeer desktop = signInWithADesktop();
        LivePreview preview = LivePreview.start();
        try {
            push(connectAsSource(desktop));
            LivePreview.waitFor("the request is asked about", () -> ShadowDialog.getLatestDialog() != null);
            // While the app runs, the request is asked about in a dialog rather than a
            // notification, and no frames flow before the user accepts.
            assertEquals(0, desktop.framesReceived.get());
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            LivePreview.waitFor("the desktop takes this phone's video", () -> desktop.framesReceived.get() > 0);
        } finally {
            desktop.stop();
            preview.stop();
        }
    }

    private DevicePeer signInWithADesktop() throws Exception {
        WebApiHost.signUp("ann@example.com", "secret1");
        new LoginViewModel().login("ann@example.com", "secret1").blockingGet();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return new DevicePeer(webApiHost.server, "ann@example.com", "Studio PC", new JSONArray(), 640, 360);
    }

    /** The push the web API sends when the desktop asks for this phone's video. */
    private static JSONObject connectAsSource(DevicePeer desktop) throws Exception {
        // device_id must be the peer's own id, so that accepting connects this phone to that peer.
        return new JSONObject().put("type", "connect_as_source").put("channel", "desktop-asks")
                .put("shared_device", 0).put("device_id", desktop.deviceId).put("device_name", "Studio PC")
                .put("device_type", "win").put("api_version", 11);
    }

    @Test
    public void aConnectAsSourcePushAsksAndItsAcceptOpensTheAppSendingThisPhonesVideo() throws Exception {
        DevicePeer desktop = signInWithADesktop();
        // Stays null until open succeeds, so the finally block only stops a preview that was
        // started.
        LivePreview preview = null;
        try {
            push(connectAsSource(desktop));
            Notification request = posted();
            assertEquals("Studio PC", shadowOf(request).getContentText().toString());

            preview = open(request.actions[0]);
            LivePreview.waitFor("the desktop takes this phone's video", () -> desktop.framesReceived.get() > 0);
            // Accepting also removes the request's notification.
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        } finally {
            desktop.stop();
            if (preview != null) {
                preview.stop();
            }
        }
    }
}
