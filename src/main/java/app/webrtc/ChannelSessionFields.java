/*
 * Static setters that write each @Inject field of ChannelSession directly, from code in the same
 * package.
 */
package app.webrtc;

import android.content.Context;
import android.content.res.Resources;

import app.contacts.ChatManager;
import app.contacts.ContactRepository;
import app.contacts.DeviceInfo;
import app.contacts.RemoteClient;
import app.contacts.StunHostsLoader;

/**
 * Fields are only assigned and nothing else runs. The constructor's event subscriptions stay on
 * whatever signaling client was present at construction, while later requests use the newly set
 * one.
 */
public final class ChannelSessionFields {
    public static void setContactRepository(ChannelSession target, ContactRepository value) {
        target.contactRepository = value;
    }

    public static void setContext(ChannelSession target, Context value) {
        target.context = value;
    }

    public static void setChatManager(ChannelSession target, ChatManager value) {
        target.chatManager = value;
    }

    public static void setResources(ChannelSession target, Resources value) {
        target.resources = value;
    }

    public static void setSignaling(ChannelSession target, RemoteClient value) {
        target.signaling = value;
    }

    public static void setStunHostsLoader(ChannelSession target, StunHostsLoader value) {
        target.stunHostsLoader = value;
    }

    public static void setDeviceInfo(ChannelSession target, DeviceInfo value) {
        target.deviceInfo = value;
    }
}
