/*
 * Assigns the app settings field of a ConnectionSettingsViewModel from this package.
 */
package ui.settings;

import app.session.AppSettings;

public final class ServiceFieldInjector {

    public static void inject(ConnectionSettingsViewModel model,
                              AppSettings settings) {
        model.mSettings = settings;
    }
}
