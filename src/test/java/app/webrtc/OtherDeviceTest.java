/*
 * Tests under Robolectric how the app works with another device of the same account, which a
 * DevicePeer plays against the server of the WebApiHost rule. Before each test a fresh account is
 * signed up and the peer is made with two presets, Intro live and Talk not, and the record-audio
 * permission is granted. The peer reports what it sees as strings in its events queue and counts
 * the frames it takes. The tests drive the preview through LivePreview, clicks and synthetic taps,
 * and wait on conditions through LivePreview.waitFor. After each test the peer and any started
 * preview are stopped.
 */
package app.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.bravaren.manycam.R;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.login.LoginViewModel;
import app.output.BaseOutput;
import app.output.Output;
import app.output.OutputType;
import app.preview.Item;
import app.preview.LivePreview;
import app.preview.PreviewController;
import app.scene.RemoteControlViewModel;
import app.source.P2pSource;
import app.topbar.MainViewModel;
import app.webapi.WebApiHost;
import com.bravaren.manycam.service.FCMReceiverService;
import com.google.firebase.messaging.RemoteMessage;
import host.DevicePeer;
import io.reactivex.observers.TestObserver;
import output.OutputViewModel;

/**
 * Another device of the account (the desktop peer stand-in) from the launcher activity: as a
 * source in a box, as the target of this phone's video, remote-controlled, asking by push for this
 * phone's video.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherDeviceTest {
    /**
     * Runs the web API server that sign-up, login and the peer all talk to; the peer is given its
     * server field.
     */
    @Rule public WebApiHost webApiHost = new WebApiHost();
    private DevicePeer desktop;
    /**
     * Stays null until a test starts the preview, which is why stop() checks it before stopping.
     */
    private LivePreview preview;

    @Before
    public void signUpWithADesktop() throws Exception {
        // Only creates the account; each test still calls signIn, with the same address and
        // password, once its preview is up.
        WebApiHost.signUp("ann@example.com", "secret1");
        JSONArray presets = new JSONArray()
                .put(preset(1, "Intro", true))
                .put(preset(2, "Talk", false));
        desktop = new DevicePeer(webApiHost.server, "ann@example.com", "Studio PC", presets, 640, 360);
        // Granted on the shadowed application, so code that checks this permission finds it
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void stop() throws Exception {
        desktop.stop();
        if (preview != null) {
            preview.stop();
        }
    }

    private static void signIn() {
        // blockingGet holds the test until the login completes, so the steps after it run signed
        // in.
        new LoginViewModel().login("ann@example.com", "secret1").blockingGet();
    }

    /** The push that the web API sends when the desktop asks for this phone's video. */
    private void desktopAsksForThisPhonesVideo() throws Exception {
        // Carries the peer's deviceId and a connect_as_source type; the JSON is sent as a string
        // under the single "message" data key.
        JSONObject push = new JSONObject().put("type", "connect_as_source").put("channel", "desktop-asks")
                .put("shared_device", 0).put("device_id", desktop.deviceId).put("device_name", "Studio PC")
                .put("device_type", "win").put("api_version", 11);
        // setupService builds the service through its lifecycle, and onMessageReceived is called
        // directly on the test thread.
        Robolectric.setupService(FCMReceiverService.class)
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("message", push.toString())));
    }

    /**
     * Each preset holds one active layer with one active webcam source whose id equals the preset
     * index; for example, preset(2, "Talk", false) gives source id 2 named "Talk camera".
     */
    private static JSONObject preset(int index, String name, boolean live) throws Exception {
        return new JSONObject().put("index", index).put("name", name).put("live", live)
                .put("layers", new JSONArray().put(new JSONObject().put("pip_number", 0).put("active", 1)
                        .put("sources", new JSONArray().put(new JSONObject().put("id", index)
                                .put("display_name", name + " camera").put("type", "webcam").put("active", 1)))));
    }

    @Test
    public void aDeviceSourceShowsTheDesktopsVideo() throws Exception {
        preview = LivePreview.start();
        signIn();
        PreviewController controller = new ViewModelProvider((ViewModelStoreOwner) preview.activity).get(MainViewModel.class).getVideoLayer();
        // The second item of the video layer, the box this test fills with the peer.
        Item box = controller.getItems()[1];

        ViewGroup items = preview.activity.findViewById(R.id.items);
        // Taps the box's centre on every poll while the menu has no children, and passes only once
        // it holds five entries.
        LivePreview.waitFor("the empty box's menu opens", () -> {
            if (items == null || items.getChildCount() == 0) {
                tap(box.getPosition().centerX(), box.getPosition().centerY());
            }
            return items != null && items.getChildCount() == 5;
        });
        // The fourth entry of that menu opens the dialog that lists the account's devices.
        items.getChildAt(3).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView devices = dialog.findViewById(R.id.device_dialog_recycler_view);
        // This device first, then the desktop.
        LivePreview.waitFor("the desktop is listed", () -> devices.getChildCount() == 2);
        TextView name = devices.getChildAt(1).findViewById(R.id.devices_dialog_item_name);
        assertEquals("Studio PC", name.getText().toString());
        devices.getChildAt(1).performClick();

        // poll returns null after 10 seconds without an event, so a missing or out-of-order event
        // fails these asserts.
        assertEquals("joined", desktop.events.poll(10, TimeUnit.SECONDS));
        assertEquals("connected", desktop.events.poll(10, TimeUnit.SECONDS));
        LivePreview.waitFor("the box shows the desktop's video", () -> box.currentSource() instanceof P2pSource
                && ((P2pSource) box.currentSource()).isReady());
    }

    @Test
    public void thisPhonesVideoReachesTheDesktopWhosePresetsItControls() throws Exception {
        preview = LivePreview.start();
        signIn();
        desktopAsksForThisPhonesVideo();
        // The push, with confirmation required, opens an alert; its positive button accepts the
        // request.
        LivePreview.waitFor("the request is asked about", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        View remoteButton = preview.activity.findViewById(R.id.remote_control_button);
        LivePreview.waitFor("the remote-control button shows", () -> remoteButton.getVisibility() == View.VISIBLE);
        LivePreview.waitFor("the desktop takes this phone's video", () -> desktop.framesReceived.get() > 0);
        remoteButton.performClick();
        // The menu opens in the main content view, its list under its empty-presets line.
        View menu = (View) preview.activity.findViewById(R.id.no_active_presets).getParent();
        RecyclerView presets = menu.findViewById(R.id.recycler_view);
        // Intro, live, shows its layer under it; then Talk.
        LivePreview.waitFor("the desktop's presets are listed", () -> presets.getChildCount() == 3);
        assertEquals("Talk", ((TextView) presets.getChildAt(2).findViewById(R.id.preset_title)).getText().toString());

        presets.getChildAt(2).performClick();
        // "preset 2" is the event the peer records for Talk's index.
        LivePreview.waitFor("the desktop makes Talk live", () -> desktop.events.contains("preset 2"));
        RemoteControlViewModel viewModel = new ViewModelProvider((ViewModelStoreOwner) preview.activity).get(RemoteControlViewModel.class);
        // Index 1 is Talk, the second preset, whose live flag must follow the peer's change.
        LivePreview.waitFor("the menu shows Talk live", () -> viewModel.getPresets().get(1).getLive());
    }

    @Test
    public void aConnectAsSourcePushSendsThisPhonesVideoToTheDesktopUntilTheCentralButtonStops() throws Exception {
        preview = LivePreview.start();
        // Unconfirmed: the request starts the output at once. Turned off in the connection settings.
        preview.activity.findViewById(R.id.settings_button).performClick();
        LivePreview.waitFor("the settings show", () -> preview.activity.findViewById(R.id.connection_item) != null);
        preview.activity.findViewById(R.id.connection_item).performClick();
        LivePreview.waitFor("the connection settings show", () -> preview.activity.findViewById(R.id.require_confirm_requests) != null);
        preview.activity.findViewById(R.id.require_confirm_requests).performClick();
        signIn();
        desktopAsksForThisPhonesVideo();
        LivePreview.waitFor("the desktop takes this phone's video", () -> desktop.framesReceived.get() > 0);
        // The portrait preview's 720x1280 output, not turned on its side.
        LivePreview.waitFor("the desktop's first frame is 720x1280", () -> desktop.events.contains("frame 720x1280"));

        // The central button stops the output; going down, it never reports starting.
        Output output = preview.model().getOutputManager().getRunningOutputs().iterator().next();
        // Subscribed before the click, so every state the output passes through on the way down is
        // recorded.
        TestObserver<BaseOutput.OutputState> states = output.observeStates().test();
        new ViewModelProvider((ViewModelStoreOwner) preview.activity).get(OutputViewModel.class).selectSource(OutputType.LiveStream);
        preview.activity.findViewById(R.id.central_button).performClick();
        LivePreview.waitFor("the output stops", () -> states.values().contains(BaseOutput.OutputState.Stopped));
        // The message shows all recorded states if Starting turns up among them.
        assertFalse(states.values().toString(), states.values().contains(BaseOutput.OutputState.Starting));
    }

    /**
     * Sends a down and an up at the same point 50 ms apart straight to the GL view, with no meta
     * state.
     */
    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
