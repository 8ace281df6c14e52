/*
 * A Dagger factory for AppSettings. get pulls a Context and SharedPreferences from the two
 * providers and passes them to createSettings. Every get call therefore builds a new AppSettings,
 * and createSettings can also be called directly without providers.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProviderFactory implements Factory<AppSettings> {
    private final Provider<Context> contextProvider;
    private final Provider<SharedPreferences> preferencesProvider;

    public ProviderFactory(Provider<Context> contextProvider, Provider<SharedPreferences> preferencesProvider) {
        this.contextProvider = contextProvider;
        this.preferencesProvider = preferencesProvider;
    }

    public static ProviderFactory create(Provider<Context> contextProvider, Provider<SharedPreferences> preferencesProvider) {
        return new ProviderFactory(contextProvider, preferencesProvider);
    }

    public static AppSettings createSettings(Context context, SharedPreferences sharedPreferences) {
        AppSettings appSettings = new AppSettings(context, sharedPreferences);
        return appSettings;
    }

    @Override
    public AppSettings get() {
        // The providers are resolved on each call, not at construction, so their values can differ
        // between calls.
        return createSettings(this.contextProvider.get(), this.preferencesProvider.get());
    }

}
