// Stand-in for Firebase Cloud Messaging's push service (Google's push servers are not here): no push
// connection is made; FirebaseMessaging hands it the app's token at the app's start, and a test
// delivers a message or another token by calling the callbacks itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    /** FirebaseMessaging's way in, in place of the system's start of the service. */
    void attach(Context context) {
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
