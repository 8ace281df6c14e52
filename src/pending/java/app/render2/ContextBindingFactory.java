package app.render2;

import app.contract.AuthFlow;
import app.output.PhotoCapture;

import javax.inject.Provider;
import dagger.internal.Preconditions;

/**
 * Each get resolves a PhotoCapture from the supplied provider and returns that same object as an
 * AuthFlow, passed through Providers.checkNotNull.
 */
public final class ContextBindingFactory implements Provider {
    private final Provider<PhotoCapture> environmentProvider2;
    private final RenderModule module;

    public ContextBindingFactory(RenderModule module, Provider<PhotoCapture> environmentProvider) {
        this.module = module;
        this.environmentProvider2 = environmentProvider;
    }

    public static ContextBindingFactory create(RenderModule module, Provider<PhotoCapture> environmentProvider) {
        return new ContextBindingFactory(module, environmentProvider);
    }

    public static AuthFlow provideBoundContext(RenderModule instance, PhotoCapture context) {
        return Preconditions.checkNotNull(instance.bindEnvironment(context));
    }

    @Override
    public AuthFlow get() {
        return provideBoundContext(this.module, this.environmentProvider2.get());
    }
}
