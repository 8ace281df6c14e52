/*
 * Supplies the IpCameraStore that AppModule.provideFrameSource returns. get() simply forwards to
 * the static provideExporter, so both paths behave the same.
 */
package app.di;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ipcamera.IpCameraStore;

public final class ExporterFactory implements Provider<IpCameraStore> {
  private final AppModule module;

  public ExporterFactory(AppModule module) {
    this.module = module;
  }

  public static ExporterFactory create(AppModule module) {
    return new ExporterFactory(module);
  }

  public static IpCameraStore provideExporter(AppModule module) {
    // checkNotNull rejects a null module result with NullPointerException.
    return Preconditions.checkNotNull(module.provideFrameSource());
  }

  @Override
  public IpCameraStore get() {
    return provideExporter(module);
  }
}
