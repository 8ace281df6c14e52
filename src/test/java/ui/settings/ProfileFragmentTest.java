/*
 * Runs the profile screen end to end against the local web API host. openProfile signs a new
 * account up on the server, starts the preview, signs in through the activity's ContactsViewModel
 * and clicks the settings button. waitForProfile then blocks until the profile shows the email and
 * its verification dialog is showing, which both tests need before they touch anything. Fragments
 * are found by tag through the support fragment manager. The server's copy of the contact is read
 * back with syncContactList and the saved token, so the assertions check both the screen and the
 * server.
 */
package ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.DeviceInfo;
import app.functional.Optional;
import app.preview.LivePreview;
import app.webapi.WebApi;
import app.webapi.WebApiClientFields;
import app.webapi.WebApiHost;
import com.bravaren.manycam.R;
import com.bravaren.manycam.remote.webapi.ApiStatus;
import contacts.VerifyEmailDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The profile job from the launcher activity, signed in through the app's account manager, with
 * the profile opened as a user opens it: the settings button opens it by itself for an unverified
 * email, and the settings' account row opens it again. The unverified email's dialog resends the
 * link and shows once each time the profile opens, the names are saved on the server and shown,
 * the devices are listed, and logging out closes the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    /**
     * Each test gets its own web API host, so the signed-up account exists only for that test.
     */
    @Rule public WebApiHost webApiHost = new WebApiHost();
    private LivePreview preview;
    private FragmentActivity activity;
    private String token;

    @After
    public void stopPreview() throws Exception {
        preview.stop();
    }

    private void openProfile() throws Exception {
        // Signs up first, so the sign-in that follows is for an account the server already has.
        openProfile(WebApiHost.signUp("ann@example.com", "secret1"));
    }

    /**
     * Takes the token from the caller, so a test can sign the account in on other clients before
     * the preview starts.
     */
    private void openProfile(String token) throws Exception {
        this.token = token;
        preview = LivePreview.start();
        activity = (FragmentActivity) preview.activity;
        ContactsViewModel account = new ViewModelProvider(activity).get(ContactsViewModel.class);
        // Signs in on the ContactsViewModel scoped to the activity and waits for the sign-in to
        // finish before any click.
        account.mAccount.signInAsync("ann@example.com", "secret1").blockingGet();
        activity.findViewById(R.id.settings_button).performClick();
        waitForProfile();
    }

    private void waitForProfile() throws Exception {
        // Checks the text and not only that the view exists, so the wait ends only once the
        // account's email is shown.
        LivePreview.waitFor("the profile shows the account's email", () -> activity.findViewById(R.id.my_email) != null
                && "ann@example.com".equals(field(R.id.my_email).getText().toString()));
        // getDialog is checked for null before isShowing, because a DialogFragment can be found by
        // its tag before its dialog exists.
        LivePreview.waitFor("the unverified email opens its dialog", () -> verifyDialog() != null && verifyDialog().getDialog() != null
                && verifyDialog().getDialog().isShowing());
    }

    private EditText field(int id) {
        // Each profile row is a container view, and its editable text is the inner item_text view.
        return activity.findViewById(id).findViewById(R.id.item_text);
    }

    private Fragment profile() {
        return activity.getSupportFragmentManager().findFragmentByTag("profile_fragment_id");
    }

    private VerifyEmailDialog verifyDialog() {
        return (VerifyEmailDialog) activity.getSupportFragmentManager().findFragmentByTag("VerifyEmailDialog");
    }

    private JSONObject myContact() throws Exception {
        // Reads the account's own contact from the server's contact list sync, using the token
        // from sign-up.
        JSONObject reply = new WebApi().syncContactList(Optional.of(token)).blockingGet();
        return reply.getJSONObject("result").getJSONObject("data").getJSONObject("my_contact");
    }

    @Test
    public void theVerificationLinkIsResentAndTheNamesAreSavedAndShown() throws Exception {
        openProfile();
        View dialog = verifyDialog().requireView();
        assertTrue(((TextView) dialog.findViewById(R.id.verification_message_text)).getText().toString().contains("ann@example.com"));
        dialog.findViewById(R.id.resend_activation_link_text).performClick();
        // The resend goes through the server, so the test waits until the dialog shows
        // link_resent_text.
        LivePreview.waitFor("the server sent a new link", () -> dialog.findViewById(R.id.link_resent_text).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.button_close).performClick();
        LivePreview.waitFor("the dialog closes", () -> verifyDialog() == null);

        field(R.id.my_first_name).setText("Ann");
        field(R.id.my_last_name).setText("Lee");
        // Done saves the names; waiting for the account row's text means the save has come back
        // before the server is queried.
        activity.findViewById(R.id.button_done).performClick();
        TextView accountName = activity.findViewById(R.id.account_top_text_field);
        LivePreview.waitFor("the settings' account row shows the saved names", () -> "Ann Lee".equals(accountName.getText().toString()));
        assertEquals("Ann", myContact().getString("first_name"));
        assertEquals("Lee", myContact().getString("last_name"));
        assertEquals("ann@example.com", myContact().getString("email"));
        assertNull("the dialog shows once while the profile is open", verifyDialog());

        // Closed, the profile opens again from the account row: its dialog shows again, and the names.
        profile().requireView().findViewById(R.id.button_back).performClick();
        LivePreview.waitFor("the profile closes", () -> profile() == null);
        activity.findViewById(R.id.account_data).performClick();
        // waitForProfile runs again, so the second opening must show the dialog as well or the
        // wait times out.
        waitForProfile();
        assertEquals("Ann", field(R.id.my_first_name).getText().toString());
        assertEquals("Lee", field(R.id.my_last_name).getText().toString());
    }

    @Test
    public void theDevicesAreListedAndLoggingOutClosesTheProfile() throws Exception {
        // The same account is signed in on a tablet as well.
        String token = WebApiHost.signUp("ann@example.com", "secret1");
        WebApi tablet = new WebApi();
        // A second WebApi with its own client info signs in as the tablet, so the server has two
        // devices for the account before the preview starts.
        WebApiClientFields.setClientInfo(tablet, new DeviceInfo("Tab 9", "tablet-1", "2.5.1d"));
        tablet.signIn("ann@example.com", "secret1").blockingGet();
        openProfile(token);
        // Closes the verification dialog that waitForProfile left showing.
        verifyDialog().dismiss();
        activity.findViewById(R.id.devices_button).performClick();
        LivePreview.waitFor("the device list opens", () -> activity.findViewById(R.id.swipe_refresh_view) != null);

        RecyclerView list = activity.findViewById(R.id.custom_panel).findViewById(R.id.recycler_view);
        // Two rows are expected: this device first, with its suffix, then the tablet under the
        // name set in its DeviceInfo.
        LivePreview.waitFor("this device and the tablet are listed", () -> list.getChildCount() == 2);
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString().endsWith("(this device)"));
        assertEquals("Tab 9", ((TextView) list.getChildAt(1).findViewById(R.id.device_name)).getText().toString());

        activity.findViewById(R.id.logout_button).performClick();
        LivePreview.waitFor("logged out, the profile and its device list close", () ->
                profile() == null && activity.getSupportFragmentManager().findFragmentByTag("device_list_fragment_id") == null);
        JSONObject refused = new WebApi().syncContactList(Optional.of(token)).blockingGet();
        // The old token is refused afterwards, so logging out ended the session on the server and
        // not only on the screen.
        assertEquals("the server signed the account out", ApiStatus.AccessDenied, ApiStatus.parse(refused));
    }
}
