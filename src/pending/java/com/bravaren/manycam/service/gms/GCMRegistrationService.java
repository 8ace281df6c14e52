/*
 * Gets a GCM registration token on the IntentService worker thread and reports the outcome to
 * mPushManager. The sender ID comes from the gcm_defaultSenderId string resource. Success calls
 * a(token), and any exception calls the no-argument a().
 */
package com.bravaren.manycam.service.gms;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.bravaren.manycam.R;
import com.bravaren.manycam.a.b.b.b_2;
import com.bravaren.manycam.c.c;
import com.bravaren.manycam.logging.n;

public class GCMRegistrationService extends IntentService {
    void inject(b_2 pushManager) {
        mPushManager = pushManager;
    }

    public GCMRegistrationService() {
        super("GCMRegistrationService");
        // This runs in the constructor, so it happens before any intent reaches onHandleIntent.
        c.a(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            String senderId = getString(R.string.gcm_defaultSenderId);
            // getToken can block on network I/O, which is acceptable because this runs off the
            // main thread; the null means no extra options.
            String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            mPushManager.a(token);
        } catch (Exception e) {
            n.b(TAG, "Failed to retrieve gcm access token", e);
            // The no-argument overload reports failures to mPushManager, so they are not only
            // logged.
            mPushManager.a();
        }
    }

    private static final String TAG = GCMRegistrationService.class.getSimpleName();

    private b_2 mPushManager;
}
