/*
 * Static setters that assign the account manager and contact repository fields of a
 * ContactsViewModel, one field per method, from this same package.
 */
package ui.settings;

import app.contacts.AccountManager;
import app.contacts.ContactRepository;

public final class ListenerFieldInjector {

    public static void injectAccountManager(ContactsViewModel model,
                                            AccountManager dependency) {
        model.mAccount = dependency;
    }

    public static void injectContactRepository(ContactsViewModel model,
                                               ContactRepository dependency) {
        model.mContactListStorage = dependency;
    }
}
