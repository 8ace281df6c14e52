/*
 * Supplies ProfileWebApi instances through javax.inject.Provider: each get() calls the static
 * provideProfileWebApi, which asks the module's createProfileWebApi for a new object.
 */
package di.providers;

import app.webapi.ProfileWebApi;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProfileWebApiProviderFactory implements Provider<ProfileWebApi> {
  private final FactoryModule module;

  public ProfileWebApiProviderFactory(FactoryModule module) {
    this.module = module;
  }

  @Override
  public ProfileWebApi get() {
    return provideProfileWebApi(module);
  }

  public static ProfileWebApiProviderFactory create(FactoryModule module) {
    return new ProfileWebApiProviderFactory(module);
  }

  public static ProfileWebApi provideProfileWebApi(FactoryModule instance) {
    // checkNotNull throws NullPointerException if the module returns null.
    return Preconditions.checkNotNull(instance.createProfileWebApi());
  }
}
