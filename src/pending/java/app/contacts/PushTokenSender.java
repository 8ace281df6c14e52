package app.contacts;

import android.annotation.SuppressLint;

import com.bravaren.manycam.remote.webapi.ApiStatus;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import app.di2.Injector;
import app.logging.LoggerFacade;
import app.notification.TokenProvider;
import app.session.AppSettings;
import app.webapi.WebApi;

import network.Connectivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the push token once per user and token, retrying after errors and when the network comes
 * back.
 */
public class PushTokenSender {
    private static final String TAG = "q4";

    @Inject LoginState loginState;
    @Inject AppSettings deviceInfo;
    @Inject Connectivity connectivity;
    @Inject TokenProvider tokenProvider;
    @Inject WebApi pushApi;

    private o1.b_2<String> userIdState = o1.b_2.a();
    private o1.b_2<String> deviceTokenState = o1.b_2.a();
    private o1.b_2<String> pushTokenState = o1.b_2.a();
    private o1.b_2<String> sentToken = o1.b_2.a();
    private j7.b_2 sendSubscription;
    private j7.b_2 retrySubscription;

    @SuppressLint("CheckResult")
    public PushTokenSender() {
        Injector.inject(this);

        loginState.changes().B(this::onUserIdChanged);
        connectivity.changes().B(this::onNetworkChanged);
        tokenProvider.deviceTokenChanges().B(this::onDeviceTokenChanged);

        deviceInfo.receiveCallsInBackgroundChanges()
                .A(1L)
                .B(this::onDeviceReady);
    }

    private void cancelRetry() {
        if (retrySubscription != null) {
            retrySubscription.dispose();
            retrySubscription = null;
        }
    }

    private void sendTokenIfNeeded(o1.b_2<String> token) {
        pushTokenState = token;

        // At most one request is in flight; a token that matches the last sent one, compared
        // ignoring case, is not sent again.
        if (userIdState.c() || token.c() || isTokenSent(token) || sendSubscription != null) {
            return;
        }

        sendSubscription = pushApi.sendPushToken(userIdState, pushTokenState, pushTokenState, o1.c_2.c(deviceInfo.isReceiveCallsInBackground()))
                .k(this::onTokenSent, this::onTokenSendError);
    }

    /**
     * On a non-success status the subscription is not cleared, so no later send starts from this
     * object.
     */
    private void onTokenSent(JSONObject response) throws JSONException {
        ApiStatus status = ApiStatus.parse(response);
        if (status == ApiStatus.Success) {
            sendSubscription = null;
            sentToken = pushTokenState;
            LoggerFacade.info(TAG, "Notification token sent");
        }
    }

    private void onTokenSendError(Throwable error) {
        sendSubscription = null;
        scheduleRetry(pushTokenState, 30);
    }

    private void onUserIdChanged(o1.b_2<String> userId) {
        userIdState = userId;
        if (userId.c()) {
            cancelRetry();
        } else {
            onDeviceTokenChanged(pushTokenState);
        }
    }

    private void onNetworkChanged(o1.c_2 state) {
        cancelRetry();
        if (state.d(false)) {
            scheduleRetry(pushTokenState, 0);
        }
    }

    private void onDeviceReady(Boolean bkgOn) {
        if (userIdState.d() && deviceTokenState.d()) {
            onDeviceTokenChanged(deviceTokenState);
        }
    }

    private void onRetryTick(o1.b_2<String> token, Object x) {
        sendTokenIfNeeded(token);
    }

    /**
     * Clearing sentToken forces the new token to be sent even if it equals the previous one.
     */
    private void onDeviceTokenChanged(o1.b_2<String> token) {
        deviceTokenState = token;
        sentToken = o1.b_2.a();
        cancelRetry();
        scheduleRetry(token, 0);
    }

    /**
     * The previous retrySubscription is overwritten without disposal; callers cancel first where
     * that matters.
     */
    private void scheduleRetry(o1.b_2<String> token, int seconds) {
        retrySubscription = g7.g_2.x(new Object())
                .i(seconds, TimeUnit.SECONDS)
                .B(x -> onRetryTick(token, x));
    }

    private boolean isTokenSent(o1.b_2<String> token) {
        return token.d() && token.h().equalsIgnoreCase(sentToken.g(null));
    }

    o1.b_2<String> getDeviceTokenState() {
        return deviceTokenState;
    }
}
