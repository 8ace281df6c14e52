/*
 * Wraps EffectRegistryFactory as a javax.inject Provider: each get call runs factory.create and
 * rejects a null result through checkNotNull, so whether callers share one instance depends on the
 * surrounding graph.
 */
package app.effect;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class EffectRegistryProvider implements Provider<EffectRegistry> {

  private final EffectRegistryFactory factory;

  public EffectRegistryProvider(EffectRegistryFactory factory) {
    this.factory = factory;
  }

  public static EffectRegistryProvider of(EffectRegistryFactory factory) {
    return new EffectRegistryProvider(factory);
  }

  public static EffectRegistry provide(EffectRegistryFactory factory) {
    return Preconditions.checkNotNull(factory.create());
  }

  @Override
  public EffectRegistry get() {
    return provide(factory);
  }
}
