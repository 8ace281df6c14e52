/*
 * Dagger provider that asks RenderModule.provideEnvironment for a PreviewController and rejects
 * null through checkNotNull. get caches nothing, so each call reaches the module method, which
 * constructs a new controller.
 */
package app.render2;

import app.preview.PreviewController;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public final class EnvironmentFactory implements Provider {
    private final RenderModule module;

    public EnvironmentFactory(RenderModule module) {
        this.module = module;
    }

    public static EnvironmentFactory create(RenderModule module) {
        return new EnvironmentFactory(module);
    }

    public static PreviewController provideEnvironment(RenderModule instance) {
        return Preconditions.checkNotNull(instance.provideEnvironment());
    }

    @Override
    public PreviewController get() {
        return provideEnvironment(this.module);
    }
}
