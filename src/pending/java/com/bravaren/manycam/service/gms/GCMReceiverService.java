/*
 * Receives downstream GCM messages. Each one must carry a JSON string under the "message" key of
 * the data bundle. That string is parsed and the resulting JSONObject goes to mPushManager.a.
 * mPushManager is assigned through inject, and onCreate calls c.a(this) before any messages are
 * handled.
 */
package com.bravaren.manycam.service.gms;

import android.os.Bundle;
import android.support.annotation.Keep;

import com.google.android.gms.gcm.GcmListenerService;
import com.bravaren.manycam.a.b.b.b_2;
import com.bravaren.manycam.c.c;
import com.bravaren.manycam.logging.n;

import org.json.JSONObject;

@Keep
public final class GCMReceiverService extends GcmListenerService {
    void inject(b_2 pushManager) {
        mPushManager = pushManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        c.a(this);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        // Any exception here, such as a JSONException from malformed text, is logged and
        // swallowed, so one bad push cannot escape the callback.
        try {
            final String message = data.getString("message");
            // A bundle without the key is logged and dropped rather than parsed.
            if (message == null) {
                n.d(TAG, "Unexpected message format: failed to find message field in the bundle");
            } else {
                final JSONObject mJSONObject = new JSONObject(message);
                mPushManager.a(mJSONObject);
            }
        } catch (Exception e) {
            n.b(TAG, "Failed to process received message", e);
        }
    }

    private static final String TAG = GCMReceiverService.class.getSimpleName();

    private b_2 mPushManager;
}
