/*
 * Static setters that write each injected ChatManager field directly, one setter per field, for
 * use by the injection code; they depend on the fields being package-private.
 */
package app.contacts;

import app.webapi.MessagesWebApi;

import network.Connectivity;

import app.db.ChatDatabase;

public final class ChatManagerInjector {
    public static void setSessionStore(ChatManager instance, SessionStore value) {
        instance.sessionStore = value;
    }

    public static void setConnectivity(ChatManager instance, Connectivity value) {
        instance.connectivity = value;
    }

    public static void setChatDatabase(ChatManager instance, ChatDatabase value) {
        instance.chatDatabase = value;
    }

    public static void setChatApi(ChatManager instance, MessagesWebApi value) {
        instance.chatApi = value;
    }

    public static void setEventSource(ChatManager instance, RemoteClient value) {
        instance.eventSource = value;
    }
}
