/*
 * Supplies the SessionManager from AppModule.provideAccessTokenProvider, either as an injectable
 * Provider or through the static provideLicense. Nothing is cached, so every get() reaches the
 * module.
 */
package app.di;

import dagger.internal.Preconditions;
import app.contacts.SessionManager;
import javax.inject.Provider;

public final class LicenseFactory implements Provider<SessionManager> {
  private final AppModule module;

  public LicenseFactory(AppModule module) {
    this.module = module;
  }

  public static LicenseFactory create(AppModule module) {
    return new LicenseFactory(module);
  }

  public static SessionManager provideLicense(AppModule module) {
    // A null result fails fast with NullPointerException.
    return Preconditions.checkNotNull(module.provideAccessTokenProvider());
  }

  @Override
  public SessionManager get() {
    return provideLicense(module);
  }
}
