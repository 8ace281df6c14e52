package app.contacts;

import android.annotation.SuppressLint;

import app.di2.Injector;
import app.notification.SessionProvider;
import app.util.Optional;
import app.webapi.WebApiClient;

import g7.k_2;

import org.json.JSONObject;

import y7.c_2;

/**
 * Single-use fetcher: after one result or error it drops its dependencies. A second fetch call
 * would then fail on the null connection.
 */
public class JsonFetcher {

    WebApiClient api;
    SessionProvider connection;

    private final c_2<JSONObject> result;

    private j7.b_2 pending;

    JsonFetcher() {
        this.result = c_2.o();
        Injector.injectJsonFetcher(this);
    }

    private void reset() {
        if (pending != null) {
            pending.dispose();
            pending = null;
        }
        api = null;
        connection = null;
    }

    /**
     * A missing session is reported as a NullPointerException to subscribers of fetch.
     */
    private void onSessionReady(String path, Optional session) {
        if (!session.isPresent()) {
            result.b(new NullPointerException());
        } else {
            api.requestJson(path)
                    .k(result::onSuccess, result::b);
        }
        // Runs right after the request is issued, not after it completes. The request keeps its
        // own callbacks.
        reset();
    }

    private void onError(Throwable error) {
        result.b(error);
        reset();
    }

    @SuppressLint("CheckResult")
    k_2<JSONObject> fetch(String path) {
        pending = connection.getSession()
                .C(s -> onSessionReady(path, s),
                        this::onError);
        // Returns a view of the single shared result, so every caller sees the same outcome.
        return result.h();
    }
}
