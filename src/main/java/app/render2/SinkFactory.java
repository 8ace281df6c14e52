/*
 * Dagger provider for PreviewRenderer that calls RenderModule.provideSink and null-checks the
 * result. get caches nothing, so each call runs the module method, which constructs a new
 * renderer.
 */
package app.render2;

import preview.PreviewRenderer;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public final class SinkFactory implements Provider {
    private final RenderModule module;

    public SinkFactory(RenderModule module) {
        this.module = module;
    }

    public static SinkFactory create(RenderModule module) {
        return new SinkFactory(module);
    }

    public static PreviewRenderer provideSink(RenderModule instance) {
        return Preconditions.checkNotNull(instance.provideSink());
    }

    @Override
    public PreviewRenderer get() {
        return provideSink(this.module);
    }
}
