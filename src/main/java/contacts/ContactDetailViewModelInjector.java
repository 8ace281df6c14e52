package contacts;

import app.contacts.ContactRepository;

import app.contacts.ChatManager;

/**
 * Sets the injected fields of ContactDetailViewModel; the constructor reads both right after
 * Injector.inject.
 */
public final class ContactDetailViewModelInjector {
    public static void setRepository(ContactDetailViewModel instance, ContactRepository value) {
        instance.repository = value;
    }

    public static void setProfileRepository(ContactDetailViewModel instance, ChatManager value) {
        instance.profileRepository = value;
    }
}
