/*
 * Receives Firebase Cloud Messaging pushes and token refreshes and forwards both to an injected
 * FcmMessageHandler. The injector sets the handler through the inject method during onCreate, so
 * onMessageReceived and onNewToken depend on onCreate having run first. An incoming data payload
 * must carry a "message" entry holding JSON text, which is parsed and handed on. A missing entry,
 * or any exception from parsing or from the handler, is logged and not thrown.
 */
package com.bravaren.manycam.service;

import androidx.annotation.Keep;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import app.di2.Injector;
import app.logging.LoggerFacade;
import app.notification.FcmMessageHandler;

import java.util.Map;

import javax.inject.Inject;

import org.json.JSONObject;

@Keep
public final class FCMReceiverService extends FirebaseMessagingService {

    private static final String TAG = FCMReceiverService.class.getSimpleName();
    private FcmMessageHandler mPushManager;

    @Inject
    void inject(FcmMessageHandler pushManager) {
        mPushManager = pushManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Injector.inject(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        try {
            Object object = data.get("message");
            if (object == null) {
                LoggerFacade.warn(TAG, "Unexpected message format: failed to find message field in the bundle");
                return;
            }
            // A value that is not a JSON object makes this constructor throw, and the catch below
            // logs it.
            JSONObject message = new JSONObject(object.toString());
            mPushManager.handleMessage(message);
        } catch (Exception exception) {
            LoggerFacade.error(TAG, "Failed to process received message", exception);
        }
    }

    @Override
    public void onNewToken(String newToken) {
        mPushManager.onNewToken(newToken);
    }
}
