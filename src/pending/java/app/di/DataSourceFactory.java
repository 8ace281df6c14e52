/*
 * Supplies the TimerSource from AppModule.provideTimerSource, either as an injectable Provider or
 * through the static provideDataSource. The factory keeps only the module.
 */
package app.di;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import app.timer.TimerSource;

public final class DataSourceFactory implements Provider<TimerSource> {
  private final AppModule module;

  public DataSourceFactory(AppModule module) {
    this.module = module;
  }

  public static DataSourceFactory create(AppModule module) {
    return new DataSourceFactory(module);
  }

  public static TimerSource provideDataSource(AppModule module) {
    // A null result fails with NullPointerException.
    return Preconditions.checkNotNull(module.provideTimerSource());
  }

  @Override
  public TimerSource get() {
    return provideDataSource(module);
  }
}
