/*
 * Supplies the Resources returned by AppModule.provideResources, through get() or the static
 * provideResources, calling the module on every request.
 */
package app.di;

import android.content.res.Resources;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ResourcesFactory implements Provider<Resources> {
  private final AppModule module;

  public ResourcesFactory(AppModule module) {
    this.module = module;
  }

  public static ResourcesFactory create(AppModule module) {
    return new ResourcesFactory(module);
  }

  public static Resources provideResources(AppModule module) {
    // Throws NullPointerException when the module yields null Resources.
    return Preconditions.checkNotNull(module.provideResources());
  }

  @Override
  public Resources get() {
    return provideResources(module);
  }
}
