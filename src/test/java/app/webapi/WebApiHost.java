/*
 * A JUnit rule that, before each test, marks the active network as having internet and starts
 * HostServer at the URL named in the app's accounts web API string resource, so the app's own
 * WebApi and ContactsWebApi reach it unchanged. It wraps the host in a WebApiStandIn. stop() can
 * run early in a test and again from after(). The static helpers sign an account up, read its
 * first contact and link two accounts through the same web API classes the app uses.
 */
package app.webapi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.bravaren.manycam.R;
import com.bravaren.manycam.remote.webapi.ApiStatus;


import host.HostServer;
import host.WebApiStandIn;

import app.functional.Optional;
import app.functional.OptionalInt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Starts the web API stand-in where the app's string resources point, with the device online, and
 * stops it after the test (signed out again).
 */
public class WebApiHost extends ExternalResource {
    public HostServer host;
    public WebApiStandIn server;

    @Override
    protected void before() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        // Gives the active network the internet capability, so the app treats the device as
        // online.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // The URL comes from the app's own string resource, so no client code is pointed anywhere
        // else.
        host = HostServer.start(context.getString(R.string.url_accounts_web_api));
        server = new WebApiStandIn(host);
    }

    @Override
    protected void after() {
        stop();
    }

    /** Takes the server down (the host becomes unreachable). */
    public void stop() {
        // host set to null marks an already stopped rule, so a stop() inside the test followed by
        // after() stops only once.
        if (host == null) {
            return;
        }
        try {
            server.stop();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still stops the host below.
            Thread.currentThread().interrupt();
        }
        host.stop();
        host = null;
    }

    /** Registers an account through the app's WebApi and returns its access token. */
    public static String signUp(String email, String password) throws Exception {
        WebApi api = new WebApi();
        api.register(email, password, true).blockingGet();
        JSONObject signedIn = api.signIn(email, password).blockingGet();
        // Any status other than Success ends the test with the server's full response.
        if (ApiStatus.parse(signedIn) != ApiStatus.Success) {
            throw new AssertionError(signedIn.toString());
        }
        // The token is nested in result, then data, as access_token.
        return signedIn.getJSONObject("result").getJSONObject("data").getString("access_token");
    }

    /** The first row of the account's contact list on the stand-in, or null while it is empty. */
    public static JSONObject contactOf(String token) throws Exception {
        // The list is read from result, then data, then contact_list.
        JSONArray list = new ContactsWebApi().getContactListAsync(Optional.of(token)).blockingGet()
                .getJSONObject("result").getJSONObject("data").getJSONArray("contact_list");
        return list.length() == 0 ? null : list.getJSONObject(0);
    }

    /**
     * The asker asks the account with that email to be a contact, and approver (that account's
     * token) approves it; a null approver leaves the request pending.
     */
    public static void link(String asker, String email, String approver) throws Exception {
        ContactsWebApi contacts = new ContactsWebApi();
        contacts.addContactAsync(Optional.of(asker), Optional.empty(), Optional.of(email), Optional.empty()).blockingGet();
        if (approver != null) {
            // The contact id comes from the first row of the approver's list, so this expects the
            // new request to be that row.
            contacts.approveContactAsync(Optional.of(approver), OptionalInt.of(contactOf(approver).getInt("contact_id"))).blockingGet();
        }
    }
}
