/*
 * Posts a connect command with empty data on the io scheduler. The Single is lazy, and each
 * subscription sends a fresh request.
 */
package app.webapi;

import com.bravaren.manycam.R;

import io.reactivex.Single;

import javax.inject.Inject;

import app.functional.Optional;

import org.json.JSONObject;

import io.reactivex.schedulers.Schedulers;

/**
 * Asks the web API for the socket server address: the reply data holds the websocket url and the
 * cookie to authorize with.
 */
public class ConnectApi extends WebApiClient {
    private final String connectUrl = context.getString(R.string.url_connect_web_api);

    @Inject
    public ConnectApi() {
    }

    public Single<JSONObject> connect(Optional<String> accessToken) {
        return Single.fromCallable(() -> {
            // Tested at subscription; a failure arrives as the Single's error.
            requireConnected();
            // An absent token goes to buildRequest as null.
            JSONObject request = buildRequest(accessToken.orElse(null), "connect", new JSONObject());
            return postJson(connectUrl, request);
        }).subscribeOn(Schedulers.io());
    }
}
