/*
 * Keeps a service running for a pushed call. On creation it registers for injection and takes a
 * hold on the remote client. Each start command hands the caller and channel to the call manager,
 * and on the first start it subscribes to the call's status and state streams. Leaving Waiting
 * cancels the call notification, and a CallFinishedEvent stops the service. Destroying the service
 * drops both subscriptions and the client hold.
 */
package com.bravaren.manycam.remote.fcm;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.call.CallFinishedEvent;
import app.call.ConnectionState;
import app.call.VideoCallManager;
import app.contacts.RemoteClient;
import app.di2.Injector;
import app.notification.BaseNotificationManager;

import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

/**
 * Holds a call pushed while the app is in the background (FCM's GUESTS_VIDEO_CALL). The call
 * manager takes the invitation as it takes one from the socket, and rings; the socket is held for
 * the call's signaling; the call notification goes once the call stops waiting for an answer, and
 * the service stops when the call ends.
 */
public class IncomingCallHeadsUpService extends Service {
    /** The call notification's answer: MainActivity opens on the call and accepts it. */
    public static final String ACTION_ANSWER = "com.bravaren.manycam.ANSWER_CALL";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CHANNEL = "channel";

    @Inject VideoCallManager videoCallManager;
    @Inject RemoteClient remoteClient;

    private Disposable waiting;
    private Disposable calls;

    @Override
    public void onCreate() {
        super.onCreate();
        Injector.registerHeadsUpService(this);
        // Balanced by release in onDestroy, so the hold lasts exactly as long as the service.
        remoteClient.acquire();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Ignored by the call manager while another call is on.
        videoCallManager.receiveCall(intent.getIntExtra(EXTRA_USER_ID, 0), intent.getStringExtra(EXTRA_CHANNEL));
        // Only the first start command subscribes; later pushes while the service runs reuse the
        // same two subscriptions. An intent without EXTRA_USER_ID passes 0.
        if (calls == null) {
            // Every status other than Waiting cancels CALL_ID again; cancelling a notification
            // that is already gone does nothing.
            waiting = videoCallManager.statusStream().filter(status -> status != ConnectionState.Waiting)
                    .subscribe(status -> getSystemService(NotificationManager.class).cancel(BaseNotificationManager.CALL_ID));
            calls = videoCallManager.stateStream().filter(event -> event.isPresent() && event.get() instanceof CallFinishedEvent)
                    .subscribe(event -> stopSelf());
        }
        // The system does not recreate the service after its process is killed, because a restart
        // would carry no call.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // waiting and calls are always assigned together, so checking calls covers both.
        if (calls != null) {
            waiting.dispose();
            calls.dispose();
        }
        remoteClient.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
