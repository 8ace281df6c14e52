/*
 * Ends a ringing call from the call notification's decline action, through the injected call
 * manager.
 */
package com.bravaren.manycam.remote.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.call.VideoCallManager;
import app.di2.Injector;

import javax.inject.Inject;

/**
 * The call notification's decline: the waiting call is declined as on the incoming call screen.
 */
public class IncomingCallBroadcastReceiver extends BroadcastReceiver {
    @Inject VideoCallManager videoCallManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must run before videoCallManager is read below, because the field stays null until
        // injection fills it.
        Injector.registerCallReceiver(this);
        // A call answered meanwhile is not hung up by a late tap.
        if (videoCallManager.isIncomingRequested()) {
            videoCallManager.endCurrentCall();
        }
    }
}
