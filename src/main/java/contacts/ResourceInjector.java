package contacts;

import android.content.res.Resources;

import com.bravaren.manycam.ui.widgets.KeyboardHeightProvider;

import app.session.ContextHolder;

import app.call.VideoCallManager;

import app.screen.ScreenHelper;

/**
 * Fills the injected fields of MessageListFragment; the setter names do not match the field
 * names, so go by the field each one assigns.
 */
public final class ResourceInjector {
    public static void setDataStore(MessageListFragment instance, ScreenHelper value) {
        instance.screenHelper = value;
    }

    public static void setWidgetHost(MessageListFragment instance, KeyboardHeightProvider value) {
        instance.keyboardProvider = value;
    }

    public static void setPreferences(MessageListFragment instance, ContextHolder value) {
        instance.ctx = value;
    }

    public static void setResources(MessageListFragment instance, Resources value) {
        instance.resources = value;
    }

    public static void setClock(MessageListFragment instance, VideoCallManager value) {
        instance.callManager = value;
    }
}
