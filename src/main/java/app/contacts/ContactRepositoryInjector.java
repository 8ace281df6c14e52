/*
 * Static setters that write a single dependency straight into a ContactRepository field, one per
 * method, through package access. setAuthState fills authRepository and setConnectionEvents fills
 * contactsEventListener; the others match their field names. A value set after construction does
 * not redo the constructor's subscriptions, which already used the earlier values.
 */
package app.contacts;

import android.content.SharedPreferences;
import android.content.res.Resources;

import app.webapi.ContactsWebApi;
import app.webapi.WebApi;

import network.Connectivity;

import app.db.ChatDatabase;

public final class ContactRepositoryInjector {
    public static void setAuthState(ContactRepository instance, SessionStore value) {
        instance.authRepository = value;
    }

    public static void setConnectivity(ContactRepository instance, Connectivity value) {
        instance.connectivity = value;
    }

    public static void setApi(ContactRepository instance, ContactsWebApi value) {
        instance.api = value;
    }

    public static void setContactTable(ContactRepository instance, ChatDatabase value) {
        instance.contactTable = value;
    }

    public static void setChatManager(ContactRepository instance, ChatManager value) {
        instance.chatManager = value;
    }

    public static void setResources(ContactRepository instance, Resources value) {
        instance.resources = value;
    }

    public static void setConnectionEvents(ContactRepository instance, RemoteClient value) {
        instance.contactsEventListener = value;
    }

    public static void setPrefs(ContactRepository instance, SharedPreferences value) {
        instance.prefs = value;
    }

    public static void setWebApi(ContactRepository instance, WebApi value) {
        instance.webApi = value;
    }
}
