/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to PushManager. For each data
 * message, the message field is parsed as JSON and handed to handleMessage. Each new registration
 * token goes to updateToken. Injector.inject runs in onCreate, before the service receives
 * callbacks.
 */
package com.bravaren.manycam.service.fcm;

import android.support.annotation.Keep;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bravaren.manycam.network.push.manager.PushManager;
import com.bravaren.manycam.di.Injector;
import com.bravaren.manycam.logging.AppLog;

import java.util.Map;

import org.json.JSONObject;

@Keep
public final class FCMReceiverService extends FirebaseMessagingService {
    private static final String TAG = FCMReceiverService.class.getSimpleName();

    /**
     * Set only through inject(); both callbacks depend on it.
     */
    private PushManager mPushManager;

    void inject(final PushManager pushManager) {
        this.mPushManager = pushManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Injector.inject(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        final Map<String, String> data = remoteMessage.getData();
        // Any failure, such as malformed JSON or an exception from handleMessage, is logged at
        // info level and the message is dropped.
        try {
            final Object messageObj = data.get("message");
            if (messageObj == null) {
                AppLog.warn(TAG, "Unexpected message format: failed to find message field in the bundle");
                return;
            }

            final JSONObject message = new JSONObject(messageObj.toString());
            mPushManager.handleMessage(message);
        } catch (Exception e) {
            AppLog.info(TAG, "Failed to process received message", e);
        }
    }

    @Override
    public void onNewToken(String s) {
        mPushManager.updateToken(s);
    }
}
