/*
 * Sets the context and settings fields on a WebRtcConnector directly, so they can be supplied
 * without the injector that normally fills them.
 */
package app.webrtc;

import android.content.Context;

import app.session.AppSettings;

import java.lang.ref.WeakReference;

public final class ConnectorAccessor {
    public static void setContext(WebRtcConnector connector, WeakReference<Context> contextRef) {
        connector.contextRef = contextRef;
    }

    public static void setSettings(WebRtcConnector connector, AppSettings settings) {
        connector.settings = settings;
    }
}
