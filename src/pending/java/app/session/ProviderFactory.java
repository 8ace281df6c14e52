package app.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Provider that builds a new AppSettings on each get() call from the injected context and
 * preferences providers.
 */
public final class ProviderFactory implements z7.a_2 {
    private final z7.a_2<Context> contextProvider;
    private final z7.a_2<SharedPreferences> preferencesProvider;

    public ProviderFactory(z7.a_2<Context> contextProvider, z7.a_2<SharedPreferences> preferencesProvider) {
        this.contextProvider = contextProvider;
        this.preferencesProvider = preferencesProvider;
    }

    public static ProviderFactory create(z7.a_2<Context> contextProvider, z7.a_2<SharedPreferences> preferencesProvider) {
        return new ProviderFactory(contextProvider, preferencesProvider);
    }

    /**
     * Always returns a new instance, so nothing is cached here.
     */
    public static AppSettings createSettings(Context context, SharedPreferences sharedPreferences) {
        AppSettings appSettings = new AppSettings(context, sharedPreferences);
        return appSettings;
    }

    @Override
    public AppSettings get() {
        // Both providers are resolved on every call.
        return createSettings(this.contextProvider.get(), this.preferencesProvider.get());
    }

}
