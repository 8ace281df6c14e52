/*
 * Supplies the SourceManager returned by AppModule.provideBillingClient. get() and the static
 * provideAnalytics share one path and ask the module each time.
 */
package app.di;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import app.source.SourceManager;

public final class AnalyticsFactory implements Provider<SourceManager> {
  private final AppModule module;

  public AnalyticsFactory(AppModule module) {
    this.module = module;
  }

  public static AnalyticsFactory create(AppModule module) {
    return new AnalyticsFactory(module);
  }

  public static SourceManager provideAnalytics(AppModule module) {
    // A null module result throws NullPointerException.
    return Preconditions.checkNotNull(module.provideBillingClient());
  }

  @Override
  public SourceManager get() {
    return provideAnalytics(module);
  }
}
