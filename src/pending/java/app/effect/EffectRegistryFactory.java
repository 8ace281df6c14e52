package app.effect;

public class EffectRegistryFactory {

  /**
   * Package-private, so only classes in this package create registries through it.
   */
  EffectRegistry create() {
    return new EffectRegistry();
  }
}
