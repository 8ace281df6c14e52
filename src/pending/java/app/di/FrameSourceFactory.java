/*
 * Supplies the FacebookLiveManager that AppModule.provideAudioEngine returns, through get() or the
 * static provideFrameSource. Nothing is cached between calls, so each request reaches the module.
 */
package app.di;

import dagger.internal.Preconditions;
import app.facebook.FacebookLiveManager;
import javax.inject.Provider;

public final class FrameSourceFactory implements Provider<FacebookLiveManager> {
    private final AppModule module;

    public FrameSourceFactory(AppModule module) {
        this.module = module;
    }

    public static FrameSourceFactory create(AppModule module) {
        return new FrameSourceFactory(module);
    }

    public static FacebookLiveManager provideFrameSource(AppModule module) {
        // checkNotNull rejects a null result with NullPointerException.
        return Preconditions.checkNotNull(module.provideAudioEngine());
    }

    @Override
    public FacebookLiveManager get() {
        return provideFrameSource(module);
    }
}
