/*
 * Supplies the ScreenHelper from AppModule.provideImageCodec, through the Provider's get() or the
 * static provideCamera, without caching.
 */
package app.di;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import app.screen.ScreenHelper;

public final class CameraFactory implements Provider<ScreenHelper> {
  private final AppModule module;

  public CameraFactory(AppModule module) {
    this.module = module;
  }

  public static CameraFactory create(AppModule module) {
    return new CameraFactory(module);
  }

  public static ScreenHelper provideCamera(AppModule module) {
    // checkNotNull turns a null from the module into NullPointerException.
    return Preconditions.checkNotNull(module.provideImageCodec());
  }

  @Override
  public ScreenHelper get() {
    return provideCamera(module);
  }
}
