/*
 * Supplies the EncoderConfig that AppModule.provideNetworkClient returns. get() forwards to the
 * static provideClient, so both calls reach the module every time.
 */
package app.di;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import app.session.EncoderConfig;

public final class ClientFactory implements Provider<EncoderConfig> {
    private final AppModule module;

    public ClientFactory(AppModule module) {
        this.module = module;
    }

    public static ClientFactory create(AppModule module) {
        return new ClientFactory(module);
    }

    public static EncoderConfig provideClient(AppModule module) {
        // Throws NullPointerException when the module returns null.
        return Preconditions.checkNotNull(module.provideNetworkClient());
    }

    @Override
    public EncoderConfig get() {
        return provideClient(module);
    }
}
