/*
 * Keeps the server told which notification token this device has, as long as a user is logged in.
 * Login, network, token and background-calls setting changes all lead to a delayed tick
 * (scheduleRetry then onRetryTick) that calls sendTokenIfNeeded. A send goes out only when a user
 * is logged in, a token is known, that token has not been accepted yet and no send is in flight.
 * Clearing sentToken is how a change forces a resend. A failed send retries after 30 seconds, and
 * a restored network retries at once. Ticks fire on RxJava's computation scheduler, which delay
 * uses by default.
 */
package app.contacts;

import android.annotation.SuppressLint;

import com.bravaren.manycam.remote.webapi.ApiStatus;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import app.di2.Injector;
import app.logging.LoggerFacade;
import app.functional.Optional;
import app.notification.FcmMessageHandler;
import app.session.AppSettings;
import app.webapi.WebApi;

import network.Connectivity;

import com.annimon.stream.OptionalBoolean;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

public class PushTokenSender {
    private static final String TAG = "PushTokenSender";

    @Inject SessionStore loginState;
    @Inject AppSettings appSettings;
    @Inject Connectivity connectivity;
    @Inject FcmMessageHandler tokenProvider;
    @Inject WebApi pushApi;

    private Optional<String> accessTokenState = Optional.empty();
    private Optional<String> deviceTokenState = Optional.empty();
    private Optional<String> pushTokenState = Optional.empty();
    /**
     * Last token the server accepted; isTokenSent compares against it case-insensitively, and it
     * is cleared whenever a resend is wanted.
     */
    private Optional<String> sentToken = Optional.empty();
    /**
     * Non-null while a send is in flight, which blocks a second send; both the reply and the error
     * path set it back to null.
     */
    private Disposable sendSubscription;
    private Disposable retrySubscription;

    @SuppressLint("CheckResult")
    public PushTokenSender() {
        Injector.inject(this);

        loginState.changes().subscribe(this::onAccessTokenChanged);
        connectivity.changes().subscribe(this::onNetworkChanged);
        tokenProvider.getNotificationTokens().subscribe(this::onDeviceTokenChanged);

        // skip(1) drops the first emission, so only later changes of the setting cause a resend.
        appSettings.getReceiveCallsInBackgroundChanges()
                .skip(1L)
                .subscribe(this::onReceiveCallsInBackgroundChanged);
    }

    private void cancelRetry() {
        if (retrySubscription != null) {
            retrySubscription.dispose();
            retrySubscription = null;
        }
    }

    private void sendTokenIfNeeded(Optional<String> token) {
        pushTokenState = token;

        // pushTokenState is updated above even when this returns early, so later login or network
        // events retry with the newest token. Example: a token already accepted makes isTokenSent
        // true and nothing is sent unless sentToken was cleared first.
        if (accessTokenState.isEmpty() || token.isEmpty() || isTokenSent(token) || sendSubscription != null) {
            return;
        }

        sendSubscription = pushApi.sendPushToken(accessTokenState, pushTokenState, pushTokenState, OptionalBoolean.of(appSettings.isReceiveCallsInBackground()))
                .subscribe(response -> onTokenSent(token, response), this::onTokenSendError);
    }

    /**
     * Every reply ends the send in flight; only a success marks the token as sent, so a later
     * token, user or network change sends again after a non-success status.
     */
    private void onTokenSent(Optional<String> token, JSONObject response) throws JSONException {
        sendSubscription = null;
        ApiStatus status = ApiStatus.parse(response);
        if (status == ApiStatus.Success) {
            sentToken = token;
            LoggerFacade.info(TAG, "Notification token sent");
        }
    }

    private void onTokenSendError(Throwable error) {
        sendSubscription = null;
        // Retries the most recent token, which may be newer than the one that failed.
        scheduleRetry(pushTokenState, 30);
    }

    private void onAccessTokenChanged(Optional<String> accessToken) {
        accessTokenState = accessToken;
        if (accessToken.isEmpty()) {
            cancelRetry();
        } else {
            // Goes through onDeviceTokenChanged so that sentToken is cleared and the last
            // attempted token is sent again for the new login.
            onDeviceTokenChanged(pushTokenState);
        }
    }

    private void onNetworkChanged(OptionalBoolean state) {
        cancelRetry();
        // An unknown network state counts as offline: the pending retry is dropped and nothing new
        // is scheduled.
        if (state.orElse(false)) {
            scheduleRetry(pushTokenState, 0);
        }
    }

    private void onReceiveCallsInBackgroundChanged(Boolean enabled) {
        // Passing the same device token through onDeviceTokenChanged clears sentToken, so the
        // token is sent again with the new setting.
        if (accessTokenState.isPresent() && deviceTokenState.isPresent()) {
            onDeviceTokenChanged(deviceTokenState);
        }
    }

    private void onRetryTick(Optional<String> token, Object x) {
        sendTokenIfNeeded(token);
    }

    private void onDeviceTokenChanged(Optional<String> token) {
        deviceTokenState = token;
        sentToken = Optional.empty();
        cancelRetry();
        scheduleRetry(token, 0);
    }

    private void scheduleRetry(Optional<String> token, int seconds) {
        retrySubscription = Observable.just(new Object())
                .delay(seconds, TimeUnit.SECONDS)
                .subscribe(x -> onRetryTick(token, x));
    }

    private boolean isTokenSent(Optional<String> token) {
        // With sentToken empty this becomes equalsIgnoreCase(null), which is false, so no token
        // counts as sent.
        return token.isPresent() && token.get().equalsIgnoreCase(sentToken.orElse(null));
    }

    Optional<String> getDeviceTokenState() {
        return deviceTokenState;
    }
}
