/*
 * Supplies AccountManager objects by resolving six dependency providers and passing their values
 * to AccountModule.provideAccountManager. The constructor and create only store the providers, and
 * nothing is resolved until get is called. get keeps no instance of its own, so each call resolves
 * every provider again and asks the module for a manager.
 */
package com.bravaren.manycam.account;

import dagger.internal.Preconditions;
import app.contacts.AccountManager;
import app.contacts.ContactRepository;
import app.contacts.DeviceRepository;
import app.contacts.PushTokenSender;
import app.contacts.RemoteClient;
import app.contacts.SessionStore;
import contacts.TokenStore;
import javax.inject.Provider;

public final class AccountManagerFactory implements Provider<AccountManager> {
    private final AccountModule module;

    /**
     * Each provider field is read only inside get, never at construction.
     */
    private final Provider<SessionStore> sessionProvider;

    private final Provider<PushTokenSender> pushTokenSenderProvider;

    private final Provider<TokenStore> storeProvider;

    private final Provider<DeviceRepository> deviceRepositoryProvider;

    private final Provider<ContactRepository> contactRepositoryProvider;

    private final Provider<RemoteClient> remoteClientProvider;

    public AccountManagerFactory(AccountModule module,
                                 Provider<SessionStore> sessionProvider,
                                 Provider<PushTokenSender> pushTokenSenderProvider,
                                 Provider<TokenStore> storeProvider,
                                 Provider<DeviceRepository> deviceRepositoryProvider,
                                 Provider<ContactRepository> contactRepositoryProvider,
                                 Provider<RemoteClient> remoteClientProvider) {
        this.module = module;
        this.sessionProvider = sessionProvider;
        this.pushTokenSenderProvider = pushTokenSenderProvider;
        this.storeProvider = storeProvider;
        this.deviceRepositoryProvider = deviceRepositoryProvider;
        this.contactRepositoryProvider = contactRepositoryProvider;
        this.remoteClientProvider = remoteClientProvider;
    }

    /**
     * Equivalent to the constructor; it takes the module and the six providers in the same order.
     */
    public static AccountManagerFactory create(
            AccountModule module,
            Provider<SessionStore> sessionProvider,
            Provider<PushTokenSender> pushTokenSenderProvider,
            Provider<TokenStore> storeProvider,
            Provider<DeviceRepository> deviceRepositoryProvider,
            Provider<ContactRepository> contactRepositoryProvider,
            Provider<RemoteClient> remoteClientProvider
    ) {
        return new AccountManagerFactory(
                module, sessionProvider,
                pushTokenSenderProvider,
                storeProvider,
                deviceRepositoryProvider,
                contactRepositoryProvider,
                remoteClientProvider
        );
    }

    /**
     * Static form for callers that already hold the dependency instances rather than providers. A
     * null result from the module makes checkNotNull throw a NullPointerException instead of
     * passing null on.
     */
    public static AccountManager provideAccountManager(
            AccountModule module,
            SessionStore session,
            PushTokenSender pushTokenSender,
            TokenStore store,
            DeviceRepository deviceRepository,
            ContactRepository contactRepository,
            RemoteClient remoteClient
    ) {
        return Preconditions.checkNotNull(module.provideAccountManager(
                session,
                pushTokenSender,
                store,
                deviceRepository,
                contactRepository,
                remoteClient
        ));
    }

    @Override
    public AccountManager get() {
        // Each invocation calls every provider's get in the module's parameter order. If one
        // provider throws, the later ones are not called and no manager is built.
        return provideAccountManager(
                module,
                sessionProvider.get(),
                pushTokenSenderProvider.get(),
                storeProvider.get(),
                deviceRepositoryProvider.get(),
                contactRepositoryProvider.get(),
                remoteClientProvider.get()
        );
    }
}
