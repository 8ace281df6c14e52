package app.contacts;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.bravaren.manycam.R;
import com.bravaren.manycam.remote.webapi.ApiStatus;

import app.di2.Injector;
import app.logging.LoggerFacade;
import app.webapi.WebApi;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches STUN host lists with the latest login token seen on the login state stream.
 */
public class StunHostsLoader {
    private static final String TAG = "l6";

    @Inject Resources resources;
    @Inject LoginState loginState;
    @Inject WebApi stunHostsApi;

    private o1.b_2<String> token = o1.b_2.a();

    @SuppressLint("CheckResult")
    public StunHostsLoader() {
        Injector.inject(this);

        loginState.changes().B(this::onTokenChanged);
    }

    /**
     * A non-success status or a missing result.data.hosts path is reported to the caller as an
     * error.
     */
    private void onStunHostsResponse(g7.l_2<List<StunHost>> callback, JSONObject response) {
        try {
            ApiStatus status = ApiStatus.parse(response);
            if (status != ApiStatus.Success) {
                throw new Exception(resources.getString(R.string.err_failed_to_reload_stun_hosts, status.getMessage(resources)));
            }
            JSONArray hosts = response.getJSONObject("result")
                    .getJSONObject("data")
                    .getJSONArray("hosts");
            List<StunHost> result = ServerConfigParser.parseServerConfigs(hosts);
            callback.onSuccess(result);
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            callback.a(e);
        }
    }

    private static void onStunHostsError(g7.l_2<List<StunHost>> callback, Throwable e) {
        LoggerFacade.error(TAG, e);
        callback.a(e);
    }

    private void fetchStunHosts(g7.l_2<List<StunHost>> callback) {
        stunHostsApi.getStunHosts(token)
                .k(r -> onStunHostsResponse(callback, r), e -> onStunHostsError(callback, e));
    }

    private void onTokenChanged(o1.b_2<String> newToken) {
        token = newToken;
    }

    /**
     * The token is checked when this is called, not when the returned single is subscribed.
     */
    public g7.k_2<List<StunHost>> loadStunHosts() {
        if (token.c()) {
            return g7.k_2.e(new Exception(resources.getString(R.string.err_not_logged_in)));
        }
        // Each subscription issues its own request.
        return g7.k_2.d(this::fetchStunHosts);
    }
}
