/*
 * Supplies the StorageRegistry built by AppModule.provideVideoSources. get() and the static
 * provideChannel both delegate to the module, with no caching between calls.
 */
package app.di;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import storage.StorageRegistry;

public final class ChannelFactory implements Provider<StorageRegistry> {
    private final AppModule module;

    public ChannelFactory(AppModule module) {
        this.module = module;
    }

    public static ChannelFactory create(AppModule module) {
        return new ChannelFactory(module);
    }

    public static StorageRegistry provideChannel(AppModule module) {
        // A null from the module becomes a NullPointerException here.
        return Preconditions.checkNotNull(module.provideVideoSources());
    }

    @Override
    public StorageRegistry get() {
        return provideChannel(module);
    }
}
