package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.functional.Optional;
import app.functional.OptionalInt;
import app.preview.LivePreview;
import app.webapi.ContactsWebApi;
import app.webapi.WebApi;
import app.webapi.WebApiHost;
import com.bravaren.manycam.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
 * (whose socket hears the invitation) and hangs up; Bob calls Ann through the web API and she
 * declines on the incoming screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {
    @Rule public WebApiHost webApiHost = new WebApiHost();

    private final ContactsWebApi contacts = new ContactsWebApi();
    private String ann;
    private String bob;
    private LivePreview preview;
    private Activity activity;

    @Before
    public void signInAndLink() throws Exception {
        ann = WebApiHost.signUp("ann@example.com", "secret1");
        bob = WebApiHost.signUp("bob@example.com", "secret2");
        new WebApi().updateContactProfileAsync(Optional.of(ann), Optional.empty(), Optional.of("Ann"), Optional.of("Lee"), Optional.empty()).blockingGet();
        new StunHostsLoader().loginState.setToken(Optional.of(ann));
        contacts.addContactAsync(Optional.of(bob), Optional.empty(), Optional.of("ann@example.com"), Optional.empty()).blockingGet();
        contacts.approveContactAsync(Optional.of(ann), OptionalInt.of(contactOf(ann).getInt("contact_id"))).blockingGet();
        preview = LivePreview.start();
        activity = preview.activity;
        activity.findViewById(R.id.contacts_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @After
    public void stop() throws Exception {
        if (preview != null) {
            preview.stop();
        }
    }

    private JSONObject contactOf(String token) throws Exception {
        return contacts.getContactListAsync(Optional.of(token)).blockingGet().getJSONObject("result")
                .getJSONObject("data").getJSONArray("contact_list").getJSONObject(0);
    }

    private View callScreen(int id) {
        androidx.fragment.app.Fragment screen = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("call_screen");
        return screen == null || screen.getView() == null ? null : screen.getView().findViewById(id);
    }

    @Test
    public void aCallToAContactShowsTheOutgoingScreenUntilHangUp() throws Exception {
        SocketConnection bobsSocket = new SocketConnection();
        BlockingQueue<JSONObject> bobHears = new LinkedBlockingQueue<>();
        bobsSocket.getMessageEvents().subscribe(bobHears::add);
        assertEquals(SocketConnection.ConnectResult.Connected, bobsSocket.connect(Optional.of(bob)).blockingGet());

        LivePreview.waitFor("Bob's row with its call button", () -> activity.findViewById(R.id.call_button) != null
                && activity.findViewById(R.id.call_button).isShown());
        activity.findViewById(R.id.call_button).performClick();
        LivePreview.waitFor("the outgoing screen shows", () -> callScreen(R.id.hang_up_button) != null);
        JSONObject invitation;
        do {
            invitation = bobHears.poll(10, TimeUnit.SECONDS);
            assertNotNull("Bob hears the invitation", invitation);
        } while (!invitation.optString("command").equals("video_call_invitation"));
        assertEquals(contactOf(bob).getInt("user_id"), invitation.getJSONObject("data").getJSONObject("from").getInt("user_id"));

        callScreen(R.id.hang_up_button).performClick();
        LivePreview.waitFor("the outgoing screen is gone", () -> callScreen(R.id.hang_up_button) == null);
        assertFalse(new androidx.lifecycle.ViewModelProvider((FragmentActivity) activity).get(app.topbar.MainViewModel.class).videoCallManager.isBusy());
        bobsSocket.close().blockingAwait();
    }

    @Test
    public void aCallFromAContactShowsTheIncomingScreenUntilDeclined() throws Exception {
        LivePreview.waitFor("the contact list is connected", () -> activity.findViewById(R.id.call_button) != null);
        String annsId = Integer.toString(contactOf(bob).getInt("user_id"));
        new WebApi().getChannel(Optional.of(bob), Optional.of(annsId)).blockingGet();
        LivePreview.waitFor("the incoming screen shows", () -> callScreen(R.id.call_button) != null
                && callScreen(R.id.call_button).getVisibility() == View.VISIBLE);

        callScreen(R.id.camera_button).performClick();
        LivePreview.waitFor("the incoming screen is gone", () -> callScreen(R.id.camera_button) == null);
    }
}
