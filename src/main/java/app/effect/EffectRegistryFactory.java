package app.effect;

import dagger.Module;
import dagger.Provides;
import javax.inject.Singleton;

@Module
public class EffectRegistryFactory {

  /**
   * Package-private, so only classes in this package create registries through it. One registry
   * for the graph: the one AppLoader loads at start is the one the effect panels read.
   */
  @Provides
  @Singleton
  EffectRegistry create() {
    return new EffectRegistry();
  }
}
