package app.webapi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.bravaren.manycam.R;
import com.bravaren.manycam.remote.webapi.ApiStatus;


import host.HostServer;
import host.WebApiStandIn;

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
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        host = HostServer.start(context.getString(R.string.url_accounts_web_api));
        server = new WebApiStandIn(host);
    }

    @Override
    protected void after() {
        stop();
    }

    /** Takes the server down (the host becomes unreachable). */
    public void stop() {
        if (host == null) {
            return;
        }
        try {
            server.stop();
        } catch (InterruptedException e) {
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
        if (ApiStatus.parse(signedIn) != ApiStatus.Success) {
            throw new AssertionError(signedIn.toString());
        }
        return signedIn.getJSONObject("result").getJSONObject("data").getString("access_token");
    }
}
