/*
 * Supplies the TextureBinding returned by AppModule.provideVideoCallManager, as a Provider or
 * through the static provideScheduler. The factory stores nothing but the module.
 */
package app.di;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import app.media.TextureBinding;

public final class SchedulerFactory implements Provider<TextureBinding> {
  private final AppModule module;

  public SchedulerFactory(AppModule module) {
    this.module = module;
  }

  public static SchedulerFactory create(AppModule module) {
    return new SchedulerFactory(module);
  }

  public static TextureBinding provideScheduler(AppModule module) {
    // checkNotNull converts a null into NullPointerException.
    return Preconditions.checkNotNull(module.provideVideoCallManager());
  }

  @Override
  public TextureBinding get() {
    return provideScheduler(module);
  }
}
