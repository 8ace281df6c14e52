/*
 * Hands a Context to an EffectRegistry through its package-private setter.
 */
package app.effect;

import android.content.Context;

@SuppressWarnings("unused")
public final class EffectRegistryAttacher {

  public static void attach(EffectRegistry instance, Context context) {
    instance.setContext(context);
  }
}
