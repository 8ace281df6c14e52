/*
 * Supplies the EglContextProvider that AppModule.provideEventBus returns. get() delegates to the
 * static provideStorage, which asks the module anew each time.
 */
package app.di;

import dagger.internal.Preconditions;
import app.gl.EglContextProvider;
import javax.inject.Provider;

public final class StorageFactory implements Provider<EglContextProvider> {
  private final AppModule module;

  public StorageFactory(AppModule module) {
    this.module = module;
  }

  public static StorageFactory create(AppModule module) {
    return new StorageFactory(module);
  }

  public static EglContextProvider provideStorage(AppModule module) {
    // Throws NullPointerException if the module hands back null.
    return Preconditions.checkNotNull(module.provideEventBus());
  }

  @Override
  public EglContextProvider get() {
    return provideStorage(module);
  }
}
