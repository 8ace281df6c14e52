/*
 * Static setters that assign three fields of a SettingsViewModel, namely the account manager, the
 * contact repository and the app settings. Each method writes exactly one field, and they work
 * from this same package.
 */
package ui.settings;

import app.contacts.AccountManager;
import app.contacts.ContactRepository;
import app.session.AppSettings;

public final class ViewFieldInjector {

    public static void injectAccountManager(SettingsViewModel model,
                                            AccountManager dependency) {
        model.mAccount = dependency;
    }

    public static void injectContactRepository(SettingsViewModel model,
                                               ContactRepository dependency) {
        model.mContactListStorage = dependency;
    }

    /**
     * The settings field shares its name with those written by the other settings injectors, but
     * here it belongs to SettingsViewModel.
     */
    public static void injectSettings(SettingsViewModel model,
                                      AppSettings dependency) {
        model.mSettings = dependency;
    }
}
