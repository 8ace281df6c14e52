package com.bravaren.manycam.account;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import android.content.Context;

//PENDING import billing.BillingClient;
import app.contacts.AccountManager;
import app.contacts.ChatManager;
import app.contacts.ContactRepository;
import app.contacts.DeviceIdentity;
import app.contacts.DeviceInfo;
import app.contacts.DeviceRepository;
import app.contacts.PushTokenSender;
import app.contacts.RemoteClient;
import app.contacts.SessionStore;
import app.contacts.StunHostsLoader;
import contacts.TokenStore;

/**
 * Gives every factory in this package its account and contact objects; each provide call builds a
 * new instance, with no caching, except the session store, the account manager and the push token
 * sender, which the whole graph shares (a sender per injection would send each token once per copy).
 */
@Module
public class AccountModule {

    private final Context context;

    public AccountModule(Context context) {
        this.context = context;
    }

    @Provides
    @Singleton
    SessionStore provideSessionStore() {
        return new SessionStore();
    }

    @Provides
    @Singleton
    ContactRepository provideAccountService() {
        return new ContactRepository();
    }

//PENDING     @Provides
//PENDING     BillingClient provideBillingClient() {
//PENDING         return new BillingClient();
//PENDING     }

    @Provides
    DeviceRepository provideProfileStore() {
        return new DeviceRepository();
    }

    @Provides
    TokenStore provideTokenStore() {
        return new TokenStore();
    }

    /**
     * The arguments are accepted so the graph creates them first, but the AccountManager is built
     * without them.
     */
    @Provides
    @Singleton
    AccountManager provideAccountManager(SessionStore session,
                                         PushTokenSender pushTokenSender,
                                         TokenStore tokenStore,
                                         DeviceRepository deviceRepository,
                                         ContactRepository contactRepository,
                                         RemoteClient remoteClient
    ) {
        return new AccountManager();
    }

    @Provides
    @Singleton
    ChatManager provideSyncClient() {
        return new ChatManager();
    }

    @Provides
    @Singleton
    PushTokenSender provideNetworkClient() {
        return new PushTokenSender();
    }

    @Provides
    @Singleton
    RemoteClient provideCacheStore() {
        return new RemoteClient();
    }

    @Provides
    StunHostsLoader provideEventBus() {
        return new StunHostsLoader();
    }

    @Provides
    DeviceInfo provideCredentialStore() {
        // Reads device info from the context passed in when the module was built.
        return DeviceIdentity.getDeviceInfo(context);
    }
}
