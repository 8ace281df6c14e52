// Stand-in for Firebase Cloud Messaging's registration (Google's push servers are not here): at the
// app's start (FirebaseInitProvider) it makes a push token of its own and hands it to the manifest's
// messaging service through onNewToken, as FCM does once the app is registered; getToken answers the
// same token. Nothing is registered anywhere and no push connection is made.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * The token is new on every process start, while FCM keeps the same one across restarts.
     */
    private final String token = "fcm-" + UUID.randomUUID();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Task.forResult(token);
    }

    /** Creates the service that takes com.google.firebase.MESSAGING_EVENT, as the system would, for the token. */
    public void onAppStart(Context context) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(event, 0)) {
            try {
                FirebaseMessagingService service = (FirebaseMessagingService) context.getClassLoader()
                        .loadClass(info.serviceInfo.name).getDeclaredConstructor().newInstance();
                service.attach(context);
                service.onCreate();
                // Called on every start here, since the token changes each time.
                service.onNewToken(token);
                service.onDestroy();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
