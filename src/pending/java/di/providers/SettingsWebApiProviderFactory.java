/*
 * Supplies SettingsWebApi instances through javax.inject.Provider: each get() calls the static
 * provideSettingsWebApi, which asks the module's createSettingsWebApi for a new object.
 */
package di.providers;

import app.webapi.SettingsWebApi;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SettingsWebApiProviderFactory implements Provider<SettingsWebApi> {
  private final FactoryModule module;

  public SettingsWebApiProviderFactory(FactoryModule module) {
    this.module = module;
  }

  @Override
  public SettingsWebApi get() {
    return provideSettingsWebApi(module);
  }

  public static SettingsWebApiProviderFactory create(FactoryModule module) {
    return new SettingsWebApiProviderFactory(module);
  }

  public static SettingsWebApi provideSettingsWebApi(FactoryModule instance) {
    // checkNotNull throws NullPointerException if the module returns null, so callers never
    // receive null.
    return Preconditions.checkNotNull(instance.createSettingsWebApi());
  }
}
