/*
 * Supplies NotificationService instances through javax.inject.Provider: each get() calls the
 * static provideNotificationService, which asks the module's createNotificationService for a new
 * object.
 */
package di.providers;

import app.notification.NotificationService;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class NotificationServiceProviderFactory implements Provider<NotificationService> {
  private final FactoryModule module;

  public NotificationServiceProviderFactory(FactoryModule module) {
    this.module = module;
  }

  @Override
  public NotificationService get() {
    return provideNotificationService(module);
  }

  public static NotificationServiceProviderFactory create(FactoryModule module) {
    return new NotificationServiceProviderFactory(module);
  }

  public static NotificationService provideNotificationService(FactoryModule instance) {
    // checkNotNull throws NullPointerException if the module returns null, so callers never
    // receive null.
    return Preconditions.checkNotNull(instance.createNotificationService());
  }
}
