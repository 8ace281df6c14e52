/*
 * Dagger provider for the AuthFlow binding, which depends on the PreviewController binding. The
 * static method works without a factory instance, while get pulls the controller from the injected
 * provider on every call.
 */
package app.render2;

import app.contract.AuthFlow;
import app.preview.PreviewController;

import javax.inject.Provider;
import dagger.internal.Preconditions;

/**
 * Each get resolves a PreviewController from the supplied provider and returns that same object as an
 * AuthFlow, passed through Providers.checkNotNull.
 */
public final class ContextBindingFactory implements Provider {
    private final Provider<PreviewController> environmentProvider2;
    private final RenderModule module;

    public ContextBindingFactory(RenderModule module, Provider<PreviewController> environmentProvider) {
        this.module = module;
        this.environmentProvider2 = environmentProvider;
    }

    public static ContextBindingFactory create(RenderModule module, Provider<PreviewController> environmentProvider) {
        return new ContextBindingFactory(module, environmentProvider);
    }

    public static AuthFlow provideBoundContext(RenderModule instance, PreviewController context) {
        // Dagger's checkNotNull throws NullPointerException when bindEnvironment returns null,
        // which happens exactly when the supplied controller is null.
        return Preconditions.checkNotNull(instance.bindEnvironment(context));
    }

    @Override
    public AuthFlow get() {
        return provideBoundContext(this.module, this.environmentProvider2.get());
    }
}
