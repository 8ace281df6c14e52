/*
 * Dagger provider for ListenerHub: each get calls RenderModule.provideCodec, which builds a new
 * hub, and checkNotNull throws if the module returns null.
 */
package app.render2;

import app.stream.ListenerHub;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public final class CodecFactory implements Provider {
    private final RenderModule module;

    public CodecFactory(RenderModule module) {
        this.module = module;
    }

    public static CodecFactory create(RenderModule module) {
        return new CodecFactory(module);
    }

    public static ListenerHub provideCodec(RenderModule instance) {
        return Preconditions.checkNotNull(instance.provideCodec());
    }

    @Override
    public ListenerHub get() {
        return provideCodec(this.module);
    }
}
