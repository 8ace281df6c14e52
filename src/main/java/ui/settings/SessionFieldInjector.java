/*
 * Assigns the app settings field of a ResolutionViewModel from this package.
 */
package ui.settings;

import app.session.AppSettings;

public final class SessionFieldInjector {

    public static void inject(ResolutionViewModel instance,
                              AppSettings resolution) {
        instance.mSettings = resolution;
    }
}
