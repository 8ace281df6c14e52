/*
 * A provider that builds a new GlResourcePool on every get call, passing it whatever
 * EglContextProvider the wrapped provider returns at that moment. of and create are static
 * shortcuts for the constructor and for building a pool directly.
 */
package app.gl;

import javax.inject.Provider;

public final class RendererProvider implements Provider<GlResourcePool> {
    private final Provider<EglContextProvider> contextProvider;

    public RendererProvider(Provider<EglContextProvider> provider) {
        this.contextProvider = provider;
    }

    public static RendererProvider of(Provider<EglContextProvider> provider) {
        return new RendererProvider(provider);
    }

    public static GlResourcePool create(EglContextProvider contextProvider) {
        return new GlResourcePool(contextProvider);
    }

    @Override
    public GlResourcePool get() {
        return create(this.contextProvider.get());
    }
}
