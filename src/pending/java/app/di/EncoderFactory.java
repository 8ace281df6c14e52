/*
 * Supplies the ContextHolder returned by AppModule.provideDeviceRegistry. get() delegates to the
 * static provideEncoder, calling the module on every request.
 */
package app.di;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import app.session.ContextHolder;

public final class EncoderFactory implements Provider<ContextHolder> {
  private final AppModule module;

  public EncoderFactory(AppModule module) {
    this.module = module;
  }

  public static EncoderFactory create(AppModule module) {
    return new EncoderFactory(module);
  }

  public static ContextHolder provideEncoder(AppModule module) {
    // A null from the module throws NullPointerException.
    return Preconditions.checkNotNull(module.provideDeviceRegistry());
  }

  @Override
  public ContextHolder get() {
    return provideEncoder(module);
  }
}
