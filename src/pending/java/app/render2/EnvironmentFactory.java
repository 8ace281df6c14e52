package app.render2;

import app.preview.PreviewController;

import app.di.Provider;
import app.di.Providers;

/**
 * Each get calls the module again, so every call yields a new PreviewController, passed through
 * Providers.checkNotNull.
 */
public final class EnvironmentFactory implements Provider {
    private final RenderModule module;

    public EnvironmentFactory(RenderModule module) {
        this.module = module;
    }

    public static EnvironmentFactory create(RenderModule module) {
        return new EnvironmentFactory(module);
    }

    public static PreviewController provideEnvironment(RenderModule instance) {
        return Providers.checkNotNull(instance.provideEnvironment());
    }

    @Override
    public PreviewController get() {
        return provideEnvironment(this.module);
    }
}
