/*
 * Listens for instance ID token refreshes and answers each one by starting GCMRegistrationService,
 * which fetches the new token. onCreate calls c.a(this) before any callback arrives.
 */
package com.bravaren.manycam.service.gms;

import android.content.Intent;
import android.support.annotation.Keep;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.bravaren.manycam.a.b.b.b_2;
import com.bravaren.manycam.c.c;

@Keep
public final class GCMInstanceService extends InstanceIDListenerService {
    void inject(b_2 pushManager) {
        mPushManager = pushManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        c.a(this);
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // getToken blocks, so the fetch goes to an IntentService worker rather than running inside
        // this callback.
        startService(new Intent(this, GCMRegistrationService.class));
    }

    private b_2 mPushManager;
}
