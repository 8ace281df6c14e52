/*
 * Performs a single JSON fetch gated on a social-auth response. fetch subscribes to the handler's
 * responses, and on the first one it requests the given path when a session is present or fails
 * with NullPointerException when none is. The outcome goes into a SingleSubject whose hidden
 * Single is returned. After that first response or error, reset disposes the subscription and
 * drops both dependencies, so each instance serves one fetch.
 */
package app.contacts;

import android.annotation.SuppressLint;

import app.di2.Injector;
import app.functional.Optional;
import app.notification.FcmMessageHandler;
import app.webapi.WebApi;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

import org.json.JSONObject;

import io.reactivex.subjects.SingleSubject;

public class JsonFetcher {

    @Inject WebApi api;
    @Inject FcmMessageHandler connection;

    /**
     * A SingleSubject keeps only its first success or error, so the returned Single terminates
     * once.
     */
    private final SingleSubject<JSONObject> result;

    private Disposable pending;

    JsonFetcher() {
        this.result = SingleSubject.create();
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

    private void onSessionReady(String path, Optional session) {
        if (!session.isPresent()) {
            result.onError(new NullPointerException());
        } else {
            api.requestJson(path)
                    .subscribe(result::onSuccess, result::onError);
        }
        // Runs right after the request is started, whether or not a session came.
        reset();
    }

    private void onError(Throwable error) {
        result.onError(error);
        reset();
    }

    @SuppressLint("CheckResult")
    Single<JSONObject> fetch(String path) {
        pending = connection.getSocialAuthResponses()
                .subscribe(s -> onSessionReady(path, s),
                        this::onError);
        return result.hide();
    }
}
