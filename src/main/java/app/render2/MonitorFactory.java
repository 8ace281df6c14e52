/*
 * Dagger provider returning RenderModule.provideMonitor's TextureCache, checked non-null. The
 * module method is unscoped and constructs a new cache, so each get yields a distinct instance.
 */
package app.render2;

import app.preview.TextureCache;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public final class MonitorFactory implements Provider {
    private final RenderModule module;

    public MonitorFactory(RenderModule module) {
        this.module = module;
    }

    public static MonitorFactory create(RenderModule module) {
        return new MonitorFactory(module);
    }

    public static TextureCache provideMonitor(RenderModule instance) {
        return Preconditions.checkNotNull(instance.provideMonitor());
    }

    @Override
    public TextureCache get() {
        return provideMonitor(this.module);
    }
}
