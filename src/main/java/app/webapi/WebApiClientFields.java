/*
 * Static setters write a WebApiClient's package-private injected fields from outside the class,
 * which works because both share the app.webapi package.
 */
package app.webapi;

import android.content.Context;

import network.Connectivity;

import app.contacts.DeviceInfo;

public final class WebApiClientFields {
    public static void setConnection(WebApiClient o, Connectivity connection) {
        o.connection = connection;
    }

    public static void setContext(WebApiClient o, Context context) {
        o.context = context;
    }

    public static void setClientInfo(WebApiClient o, DeviceInfo clientInfo) {
        o.clientInfo = clientInfo;
    }
}
