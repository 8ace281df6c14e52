/*
 * Supplies the YoutubeAccountController from AppModule.provideStreamRouter. get() forwards to the
 * static provideScanner, so injected and direct callers see the same behaviour and no cached
 * instance.
 */
package app.di;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import youtube.YoutubeAccountController;

public final class ScannerFactory implements Provider<YoutubeAccountController> {
  private final AppModule module;

  public ScannerFactory(AppModule module) {
    this.module = module;
  }

  public static ScannerFactory create(AppModule module) {
    return new ScannerFactory(module);
  }

  public static YoutubeAccountController provideScanner(AppModule module) {
    // A null module result throws NullPointerException.
    return Preconditions.checkNotNull(module.provideStreamRouter());
  }

  @Override
  public YoutubeAccountController get() {
    return provideScanner(module);
  }
}
