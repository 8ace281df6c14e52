/*
 * Supplies the ErrorHandler returned by AppModule.provideVideoCodec, as a Provider or through the
 * static provideProfile, asking the module on each call.
 */
package app.di;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import app.media.ErrorHandler;

public final class ProfileFactory implements Provider<ErrorHandler> {
    private final AppModule module;

    public ProfileFactory(AppModule module) {
        this.module = module;
    }

    public static ProfileFactory create(AppModule module) {
        return new ProfileFactory(module);
    }

    public static ErrorHandler provideProfile(AppModule module) {
        // Throws NullPointerException if the module yields null.
        return Preconditions.checkNotNull(module.provideVideoCodec());
    }

    @Override
    public ErrorHandler get() {
        return provideProfile(module);
    }
}
