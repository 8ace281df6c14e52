package app.effect;

import dagger.Module;
import dagger.Provides;

@Module
public class EffectRegistryFactory {

  /**
   * Package-private, so only classes in this package create registries through it.
   */
//PENDING   @Provides
//PENDING   EffectRegistry create() {
//PENDING     return new EffectRegistry();
//PENDING   }
}
