/*
 * Static setters that assign ContactViewModel's two package-private injected fields, the contact
 * repository and the session client, on a given instance.
 */
package contacts;

import app.contacts.ContactRepository;
import app.contacts.RemoteClient;

public final class ContactViewModelInjector {
    public static void setRepository(ContactViewModel target, ContactRepository repository) {
        // inject repository
        target.repository = repository;
    }

    public static void setSessionRepository(ContactViewModel target, RemoteClient sessionRepository) {
        // inject sessionRepository
        target.sessionRepository = sessionRepository;
    }

}
