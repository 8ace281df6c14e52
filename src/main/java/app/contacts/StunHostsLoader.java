/*
 * Fetches the STUN host list for the logged-in user. It tracks the latest login token from
 * SessionStore. loadStunHosts returns a Single that requests the hosts with that token and parses
 * result.data.hosts through ServerConfigParser. A non-success status, a parse failure and a
 * request error are each logged and end the Single with an error.
 */
package app.contacts;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.bravaren.manycam.R;
import com.bravaren.manycam.remote.webapi.ApiStatus;

import app.di2.Injector;
import app.logging.LoggerFacade;
import app.functional.Optional;
import app.webapi.WebApi;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

public class StunHostsLoader {
    private static final String TAG = "l6";

    @Inject Resources resources;
    @Inject SessionStore loginState;
    @Inject WebApi stunHostsApi;

    private Optional<String> token = Optional.empty();

    @SuppressLint("CheckResult")
    public StunHostsLoader() {
        Injector.inject(this);

        loginState.changes().subscribe(this::onTokenChanged);
    }

    private void onStunHostsResponse(SingleEmitter<List<StunHost>> callback, JSONObject response) {
        try {
            ApiStatus status = ApiStatus.parse(response);
            if (status != ApiStatus.Success) {
                // Thrown into the catch below, so a bad status is logged and delivered the same
                // way as a parse error.
                throw new Exception(resources.getString(R.string.err_failed_to_reload_stun_hosts, status.getMessage(resources)));
            }
            JSONArray hosts = response.getJSONObject("result")
                    .getJSONObject("data")
                    .getJSONArray("hosts");
            List<StunHost> result = ServerConfigParser.parseServerConfigs(hosts);
            callback.onSuccess(result);
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            callback.onError(e);
        }
    }

    private static void onStunHostsError(SingleEmitter<List<StunHost>> callback, Throwable e) {
        LoggerFacade.error(TAG, e);
        callback.onError(e);
    }

    private void fetchStunHosts(SingleEmitter<List<StunHost>> callback) {
        stunHostsApi.getStunHosts(token)
                .subscribe(r -> onStunHostsResponse(callback, r), e -> onStunHostsError(callback, e));
    }

    private void onTokenChanged(Optional<String> newToken) {
        token = newToken;
    }

    public Single<List<StunHost>> loadStunHosts() {
        // Checked when loadStunHosts is called. The request itself reads the token current at
        // subscription, so a later logout does not stop it.
        if (token.isEmpty()) {
            return Single.error(new Exception(resources.getString(R.string.err_not_logged_in)));
        }
        return Single.create(this::fetchStunHosts);
    }
}
