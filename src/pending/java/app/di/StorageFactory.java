package app.di;

import app.checks.ProviderChecks;
import app.gl.EglContextProvider;
import app.inject.Provider;

public final class StorageFactory implements Provider<EglContextProvider> {
  private final AppModule module;

  public StorageFactory(AppModule module) {
    this.module = module;
  }

  public static StorageFactory create(AppModule module) {
    return new StorageFactory(module);
  }

  /**
   * The GL context provider is taken from the module's event bus method on each call.
   */
  public static EglContextProvider provideStorage(AppModule module) {
    return ProviderChecks.checkProvided(module.provideEventBus());
  }

  @Override
  public EglContextProvider get() {
    return provideStorage(module);
  }
}
