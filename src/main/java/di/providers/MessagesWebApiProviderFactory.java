/*
 * Supplies MessagesWebApi instances through javax.inject.Provider: each get() calls the static
 * provideMessagesWebApi, which asks the module's createMessagesWebApi for a new object.
 */
package di.providers;

import app.webapi.MessagesWebApi;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MessagesWebApiProviderFactory implements Provider<MessagesWebApi> {
  private final FactoryModule module;

  public MessagesWebApiProviderFactory(FactoryModule module) {
    this.module = module;
  }

  @Override
  public MessagesWebApi get() {
    return provideMessagesWebApi(module);
  }

  public static MessagesWebApiProviderFactory create(FactoryModule module) {
    return new MessagesWebApiProviderFactory(module);
  }

  public static MessagesWebApi provideMessagesWebApi(FactoryModule instance) {
    // checkNotNull throws NullPointerException if the module returns null, so callers never
    // receive null.
    return Preconditions.checkNotNull(instance.createMessagesWebApi());
  }
}
