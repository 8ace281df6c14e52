/*
 * Builds a BaseNotificationManager by handing a Context, OutputManager, DeviceListProvider and
 * SharedPreferences to AppModule.provideSoundPlayer. The four inputs are held as Providers and
 * resolved only inside get(), in the order context, store, cache, preferences. Each get()
 * therefore pulls them anew and calls the module again. The static provideRepository serves
 * callers that already hold the four instances.
 */
package app.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import app.notification.BaseNotificationManager;
import app.output.OutputManager;
import devices.DeviceListProvider;

public final class RepositoryFactory implements Provider<BaseNotificationManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<OutputManager> storeProvider;

  private final Provider<DeviceListProvider> cacheProvider;

  private final Provider<SharedPreferences> preferencesProvider;

  /**
   * Only stores the providers; none of them is called here, so creating the factory builds no
   * dependencies.
   */
  public RepositoryFactory(
      AppModule module,
      Provider<Context> contextProvider,
      Provider<OutputManager> storeProvider,
      Provider<DeviceListProvider> cacheProvider,
      Provider<SharedPreferences> preferencesProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
    this.cacheProvider = cacheProvider;
    this.preferencesProvider = preferencesProvider;
  }

  public static RepositoryFactory create(
      AppModule module,
      Provider<Context> contextProvider,
      Provider<OutputManager> storeProvider,
      Provider<DeviceListProvider> cacheProvider,
      Provider<SharedPreferences> preferencesProvider) {
    return new RepositoryFactory(
        module, contextProvider, storeProvider, cacheProvider, preferencesProvider);
  }

  public static BaseNotificationManager provideRepository(
      AppModule module,
      Context context,
      OutputManager store,
      DeviceListProvider cache,
      SharedPreferences prefs) {
    // A null from provideSoundPlayer raises NullPointerException instead of being returned.
    return Preconditions.checkNotNull(module.provideSoundPlayer(context, store, cache, prefs));
  }

  @Override
  public BaseNotificationManager get() {
    return provideRepository(
        module,
        contextProvider.get(),
        storeProvider.get(),
        cacheProvider.get(),
        preferencesProvider.get());
  }
}
