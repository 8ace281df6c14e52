/*
 * Supplies the VideoCallManager from AppModule.provideAccountStore. get() and the static
 * provideNetwork follow the same path and hold no instance of their own.
 */
package app.di;

import app.call.VideoCallManager;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class NetworkFactory implements Provider<VideoCallManager> {
  private final AppModule module;

  public NetworkFactory(AppModule module) {
    this.module = module;
  }

  public static NetworkFactory create(AppModule module) {
    return new NetworkFactory(module);
  }

  public static VideoCallManager provideNetwork(AppModule module) {
    // A null result throws NullPointerException.
    return Preconditions.checkNotNull(module.provideAccountStore());
  }

  @Override
  public VideoCallManager get() {
    return provideNetwork(module);
  }
}
