/*
 * Assigns the app settings field of a SettingsToggleViewModel from this package.
 */
package ui.settings;

import app.session.AppSettings;

public final class ConfigFieldInjector {

    public static void inject(SettingsToggleViewModel model,
                              AppSettings settings) {
        model.mSettings = settings;
    }
}
