/*
 * Returns the module's WeakReference<Context> through a static method and throws
 * NullPointerException on null. The class is abstract and defines no get().
 */
package app.di;

import android.content.Context;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import java.lang.ref.WeakReference;

public abstract class WeakContextFactory implements Provider {
  public static WeakReference<Context> provideWeakContext(AppModule module) {
    return Preconditions.checkNotNull(module.provideWeakContext());
  }
}
