package app.effect;

import dagger.Module;
import dagger.Provides;

@Module
public class EffectRegistryFactory {

  /**
   * Package-private, so only classes in this package create registries through it.
   */
  @Provides
  EffectRegistry create() {
    return new EffectRegistry();
  }
}
