/*
 * Static helpers that assign each injected member of YoutubeFragment from outside the class.
 * Settings goes through setSettings, so only the YouTube storage is kept; the other five
 * dependencies are written directly to the package-visible fields.
 */
package youtube;

import app.session.ContextHolder;
import app.output.OutputManager;
import app.screen.ScreenHelper;
import com.bravaren.manycam.ui.widgets.KeyboardHeightProvider;
import storage.StorageRegistry;

public final class YoutubeFragmentInjector {

    public static void injectSettings(YoutubeFragment f, StorageRegistry s) {
        f.setSettings(s);
    }

    public static void injectDisplayScaler(YoutubeFragment f, ScreenHelper d) {
        f.displayScaler = d;
    }

    public static void injectAccountController(YoutubeFragment f, YoutubeAccountController c) {
        f.accountController = c;
    }

    public static void injectListenerRegistry(YoutubeFragment f, KeyboardHeightProvider r) {
        f.listenerRegistry = r;
    }

    public static void injectStreamService(YoutubeFragment f, OutputManager s) {
        f.streamService = s;
    }

    public static void injectPermissionHelper(YoutubeFragment f, ContextHolder h) {
        f.permissionHelper = h;
    }
}
