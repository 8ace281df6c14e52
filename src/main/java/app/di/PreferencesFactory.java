/*
 * Supplies SharedPreferences from AppModule.provideSharedPreferences. The instance method get()
 * and the static providePreferences share one code path, and the factory keeps only the module
 * reference.
 */
package app.di;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class PreferencesFactory implements Provider<SharedPreferences> {
    private final AppModule module;

    public PreferencesFactory(AppModule module) {
        this.module = module;
    }

    public static PreferencesFactory create(AppModule module) {
        return new PreferencesFactory(module);
    }

    public static SharedPreferences providePreferences(AppModule module) {
        // A null preferences object from the module throws NullPointerException.
        return Preconditions.checkNotNull(module.provideSharedPreferences());
    }

    @Override
    public SharedPreferences get() {
        return providePreferences(module);
    }
}
