/*
 * Supplies ContactsWebApi instances through javax.inject.Provider: each get() calls the static
 * provideContactsWebApi, which asks the module's createContactsWebApi for a new object.
 */
package di.providers;

import app.webapi.ContactsWebApi;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContactsWebApiProviderFactory implements Provider<ContactsWebApi> {
  private final FactoryModule module;

  public ContactsWebApiProviderFactory(FactoryModule module) {
    this.module = module;
  }

  @Override
  public ContactsWebApi get() {
    return provideContactsWebApi(module);
  }

  public static ContactsWebApiProviderFactory create(FactoryModule module) {
    return new ContactsWebApiProviderFactory(module);
  }

  public static ContactsWebApi provideContactsWebApi(FactoryModule instance) {
    // checkNotNull throws NullPointerException if the module returns null, so callers never
    // receive null.
    return Preconditions.checkNotNull(instance.createContactsWebApi());
  }
}
