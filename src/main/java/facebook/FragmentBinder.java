/*
 * Static setters fill the fragment's package-private @Inject fields and its setSession method from
 * outside the class, one dependency per method; sharing the fragment's package is what gives them
 * access.
 */
package facebook;

import com.bravaren.manycam.ui.widgets.KeyboardHeightProvider;

import app.facebook.FacebookLiveManager;

import app.output.OutputManager;

import app.screen.ScreenHelper;

import storage.StorageRegistry;

public final class FragmentBinder {

    /**
     * Goes through setSession, so only the Facebook storage of the registry is kept.
     */
    public static void injectSession(FacebookStreamFragment fragment, StorageRegistry session) {
        fragment.setSession(session);
    }

    public static void injectScreenHelper(FacebookStreamFragment fragment, ScreenHelper screenHelper) {
        fragment.screenHelper = screenHelper;
    }

    public static void injectLoginManager(FacebookStreamFragment fragment, FacebookLiveManager loginManager) {
        fragment.loginManager = loginManager;
    }

    /**
     * Keyboard height changes reach the fragment through keyboardListener, which is registered on
     * resume.
     */
    public static void injectKeyboardHeightProvider(FacebookStreamFragment fragment, KeyboardHeightProvider heightProvider) {
        fragment.keyboardHeightProvider = heightProvider;
    }

    /**
     * The output manager set here receives the StreamConfig in onStreamReady.
     */
    public static void injectStreamController(FacebookStreamFragment fragment, OutputManager manager) {
        fragment.streamController = manager;
    }
}
