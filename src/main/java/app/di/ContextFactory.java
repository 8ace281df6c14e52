/*
 * Supplies the Context returned by AppModule.provideContext, through get() or the static
 * provideContext. Each request calls the module again.
 */
package app.di;

import android.content.Context;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContextFactory implements Provider<Context> {
  private final AppModule module;

  public ContextFactory(AppModule module) {
    this.module = module;
  }

  public static ContextFactory create(AppModule module) {
    return new ContextFactory(module);
  }

  public static Context provideContext(AppModule module) {
    // Throws NullPointerException if the module returns null.
    return Preconditions.checkNotNull(module.provideContext());
  }

  @Override
  public Context get() {
    return provideContext(module);
  }
}
