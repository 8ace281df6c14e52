/*
 * Drives the whole app against a local web API host. A user is signed up, verified and signed in,
 * and the test then watches the push tokens the server receives while the connection settings
 * switch is turned off. Each waitFor polls a server-side or view state, so a step moves on only
 * once the asynchronous work behind the previous click has landed.
 */
package ui.settings;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import app.login.LoginViewModel;
import app.preview.LivePreview;
import app.webapi.WebApi;
import app.webapi.WebApiHost;
import app.functional.Optional;
import com.bravaren.manycam.R;

import java.net.URL;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The connection settings from the launcher activity: turning off video calls in the background
 * sends the push token again with that flag, so the web API stops waking the device for calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest {
    /**
     * The rule runs the web API host for this test, and its server records every push token and
     * flag it receives.
     */
    @Rule public WebApiHost webApiHost = new WebApiHost();

    @Test
    public void turningOffCallsInTheBackgroundResendsThePushTokenWithTheFlag() throws Exception {
        LivePreview preview = LivePreview.start();
        Activity activity = preview.activity;
        try {
            // A verified email: the settings open no profile on their own.
            String token = WebApiHost.signUp("ann@example.com", "secret1");
            // Asks the server to resend the verification link and takes the link path from the
            // nested result.data.link field.
            String link = new WebApi().resendLink(Optional.of(token)).blockingGet()
                    .getJSONObject("result").getJSONObject("data").getString("link");
            // Resolves the link against the accounts API base URL and opens it, which verifies the
            // email on the server.
            new URL(new URL(activity.getString(R.string.url_accounts_web_api)), link).openStream().close();
            // Signed in, the push token that FCM gave the app at its start is sent.
            new LoginViewModel().login("ann@example.com", "secret1").blockingGet();
            LivePreview.waitFor("the token is sent with calls in the background on",
                    () -> webApiHost.server.receiveCallsInBackground("ann@example.com").equals(List.of(true)));

            // Clicks the settings button and then the connection row; each waitFor lets the next
            // screen's view exist before a click lands inside it.
            activity.findViewById(R.id.settings_button).performClick();
            LivePreview.waitFor("the settings show", () -> activity.findViewById(R.id.connection_item) != null);
            activity.findViewById(R.id.connection_item).performClick();
            LivePreview.waitFor("the connection settings show", () -> activity.findViewById(R.id.receive_vc_notifications_in_bg) != null);
            // The switch takes the current flag through its listener, which the sender sends again;
            // a change made while that request runs would wait for the next one.
            LivePreview.waitFor("the token is sent again as the screen opens", () -> webApiHost.server.pushTokensReceived().size() == 2);
            Thread.sleep(1000); // and its reply reaches the sender
            activity.findViewById(R.id.receive_vc_notifications_in_bg).performClick();
            // The preference is false as soon as the click returns, before any network reply; the
            // default of true makes a missing key fail the assertion too.
            assertFalse(activity.getSharedPreferences(activity.getString(R.string.preferences), 0)
                    .getBoolean(activity.getString(R.string.settings_receive_vc_in_background), true));
            // The server's list for the account holds a single entry, and it is now false.
            LivePreview.waitFor("the token is sent again with the flag off",
                    () -> webApiHost.server.receiveCallsInBackground("ann@example.com").equals(List.of(false)));
        } finally {
            // Stopped in finally so that a failed wait does not leave the preview running.
            preview.stop();
        }
    }
}
