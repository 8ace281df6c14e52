package contacts;

import app.contacts.ContactRepository;

/**
 * Sets the repository that the ContactEditViewModel constructor needs during injection.
 */
public final class ContactEditViewModelInjector {
    public static void setRepository(ContactEditViewModel instance, ContactRepository value) {
        instance.repository = value;
    }
}
