package ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.contacts.DeviceInfo;
import app.functional.Optional;
import app.preview.LivePreview;
import app.webapi.WebApi;
import app.webapi.WebApiClientFields;
import app.webapi.WebApiHost;
import com.bravaren.manycam.R;
import com.bravaren.manycam.remote.webapi.ApiStatus;
import contacts.VerifyEmailDialog;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The profile job from the launcher activity, signed in through the app's account manager, with
 * the profile opened in the drawer's panel as the settings' account row opens it: the unverified
 * email's dialog resends the link, the names are saved on the server, the devices are listed, and
 * logging out closes the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    @Rule public WebApiHost webApiHost = new WebApiHost();
    private LivePreview preview;
    private FragmentActivity activity;
    private String token;

    @After
    public void stopPreview() throws Exception {
        preview.stop();
    }

    private void openProfile() throws Exception {
        token = WebApiHost.signUp("ann@example.com", "secret1");
        preview = LivePreview.start();
        activity = (FragmentActivity) preview.activity;
        ContactsViewModel account = new ViewModelProvider(activity).get(ContactsViewModel.class);
        account.mAccount.signInAsync("ann@example.com", "secret1").blockingGet();
        Bundle args = new Bundle();
        args.putBoolean("is_opened_from_settings", true);
        Callable<ProfileFragment> profile = () -> {
            ProfileFragment fragment = new ProfileFragment();
            fragment.setArguments(args);
            return fragment;
        };
        ReflectionHelpers.callInstanceMethod(activity, "openPanel",
                ClassParameter.from(String.class, "profile_fragment_id"), ClassParameter.from(Callable.class, profile));
        LivePreview.waitFor("the profile shows the account's email", () -> activity.findViewById(R.id.my_email) != null
                && "ann@example.com".equals(((EditText) activity.findViewById(R.id.my_email).findViewById(R.id.item_text)).getText().toString()));
    }

    private VerifyEmailDialog verifyDialog() {
        return (VerifyEmailDialog) activity.getSupportFragmentManager().findFragmentByTag("VerifyEmailDialog");
    }

    private JSONObject myContact() throws Exception {
        JSONObject reply = new WebApi().syncContactList(Optional.of(token)).blockingGet();
        return reply.getJSONObject("result").getJSONObject("data").getJSONObject("my_contact");
    }

    @Test
    public void theVerificationLinkIsResentAndTheNamesAreSaved() throws Exception {
        openProfile();
        LivePreview.waitFor("the unverified email opens its dialog", () -> verifyDialog() != null && verifyDialog().getDialog() != null
                && verifyDialog().getDialog().isShowing());
        View dialog = verifyDialog().requireView();
        assertTrue(((TextView) dialog.findViewById(R.id.verification_message_text)).getText().toString().contains("ann@example.com"));
        dialog.findViewById(R.id.resend_activation_link_text).performClick();
        LivePreview.waitFor("the server sent a new link", () -> dialog.findViewById(R.id.link_resent_text).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.button_close).performClick();
        LivePreview.waitFor("the dialog closes", () -> verifyDialog() == null);

        ((EditText) activity.findViewById(R.id.my_first_name).findViewById(R.id.item_text)).setText("Ann");
        ((EditText) activity.findViewById(R.id.my_last_name).findViewById(R.id.item_text)).setText("Lee");
        activity.findViewById(R.id.button_done).performClick();
        LivePreview.waitFor("the server holds the new names", () -> "Lee".equals(myContact().getString("last_name")));
        assertEquals("Ann", myContact().getString("first_name"));
        assertEquals("ann@example.com", myContact().getString("email"));
    }

    @Test
    public void theDevicesAreListedAndLoggingOutClosesTheProfile() throws Exception {
        openProfile();
        LivePreview.waitFor("the verify dialog shows", () -> verifyDialog() != null && verifyDialog().getDialog() != null);
        verifyDialog().dismiss();
        activity.findViewById(R.id.devices_button).performClick();
        LivePreview.waitFor("the device list opens", () -> activity.findViewById(R.id.swipe_refresh_view) != null);

        // The same account signs in on a tablet; a pull on the list reloads it.
        WebApi tablet = new WebApi();
        WebApiClientFields.setClientInfo(tablet, new DeviceInfo("Tab 9", "tablet-1", "2.5.1d"));
        tablet.signIn("ann@example.com", "secret1").blockingGet();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_view);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        RecyclerView list = activity.findViewById(R.id.custom_panel).findViewById(R.id.recycler_view);
        LivePreview.waitFor("this device and the tablet are listed", () -> !swipe.isRefreshing() && list.getChildCount() == 2);
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString().endsWith("(this device)"));
        assertEquals("Tab 9", ((TextView) list.getChildAt(1).findViewById(R.id.device_name)).getText().toString());

        activity.findViewById(R.id.logout_button).performClick();
        LivePreview.waitFor("logged out, the profile and its device list close", () ->
                activity.getSupportFragmentManager().findFragmentByTag("profile_fragment_id") == null
                        && activity.getSupportFragmentManager().findFragmentByTag("device_list_fragment_id") == null);
        JSONObject refused = new WebApi().syncContactList(Optional.of(token)).blockingGet();
        assertEquals("the server signed the account out", ApiStatus.AccessDenied, ApiStatus.parse(refused));
    }
}
