package contacts;

import android.content.res.Resources;

import com.bravaren.manycam.ui.widgets.KeyboardHeightProvider;

import app.session.ContextHolder;

import app.call.VideoCallManager;

import app.screen.ScreenHelper;

/**
 * Fills the injected fields of EditMessageListFragment; the setter names do not match the field
 * names, so go by the field each one assigns.
 */
public final class ResourceInjector {
    public static void setDataStore(EditMessageListFragment instance, ScreenHelper value) {
        instance.screenHelper = value;
    }

    public static void setWidgetHost(EditMessageListFragment instance, KeyboardHeightProvider value) {
        instance.keyboardHeightProvider = value;
    }

    public static void setPreferences(EditMessageListFragment instance, ContextHolder value) {
        instance.contextHolder = value;
    }

    public static void setResources(EditMessageListFragment instance, Resources value) {
        instance.resources = value;
    }

    public static void setClock(EditMessageListFragment instance, VideoCallManager value) {
        instance.videoCallManager = value;
    }
}
