package app.gl;

import z7.a_2;

/**
 * Builds a new pool on every get, each from the current context provider.
 */
public final class RendererProvider implements a_2<GlResourcePool> {
    private final a_2<EglContextProvider> contextProvider;

    public RendererProvider(a_2<EglContextProvider> provider) {
        this.contextProvider = provider;
    }

    public static RendererProvider of(a_2<EglContextProvider> provider) {
        return new RendererProvider(provider);
    }

    public static GlResourcePool create(EglContextProvider contextProvider) {
        return new GlResourcePool(contextProvider);
    }

    @Override
    public GlResourcePool get() {
        // The context provider is resolved lazily, at each call rather than at construction.
        return create(this.contextProvider.get());
    }
}
