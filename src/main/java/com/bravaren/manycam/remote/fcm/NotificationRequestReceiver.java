/*
 * Removes the device-request notification when the user declines. The constants name the accept
 * action and the extra that carries the request, both of which MainActivity reads.
 */
package com.bravaren.manycam.remote.fcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.notification.AndroidNotifier;

/**
 * The device-request notification's decline: the notification goes and nothing is sent. Its
 * accept (ACTION_ACCEPT, with the request) opens MainActivity, where the output to the asking
 * device starts once the renderer that it draws from is up.
 */
public class NotificationRequestReceiver extends BroadcastReceiver {
    public static final String ACTION_ACCEPT = "com.bravaren.manycam.ACCEPT_DEVICE_REQUEST";
    public static final String EXTRA_REQUEST = "request";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context passed in supplies the NotificationManager, since a receiver has no context
        // of its own. MainActivity cancels the same ID on accept.
        context.getSystemService(NotificationManager.class).cancel(AndroidNotifier.REQUEST_ID);
    }
}
