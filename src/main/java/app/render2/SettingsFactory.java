/*
 * Dagger provider that forwards to RenderModule.provideSettings for the OutputManager and
 * null-checks it. get holds no cache, so every call runs the module method, which creates a new
 * manager.
 */
package app.render2;

import app.output.OutputManager;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public final class SettingsFactory implements Provider {
    private final RenderModule module;

    public SettingsFactory(RenderModule module) {
        this.module = module;
    }

    public static SettingsFactory create(RenderModule module) {
        return new SettingsFactory(module);
    }

    public static OutputManager provideSettings(RenderModule instance) {
        return Preconditions.checkNotNull(instance.provideSettings());
    }

    @Override
    public OutputManager get() {
        return provideSettings(this.module);
    }
}
