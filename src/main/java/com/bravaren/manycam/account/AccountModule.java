package com.bravaren.manycam.account;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import android.content.Context;

//PENDING import billing.BillingClient;
//PENDING import app.contacts.AccountManager;
import app.contacts.ChatManager;
import app.contacts.ContactRepository;
import app.contacts.DeviceIdentity;
import app.contacts.DeviceInfo;
import app.contacts.DeviceRepository;
//PENDING import app.contacts.PushTokenSender;
import app.contacts.RemoteClient;
import app.contacts.SessionStore;
import app.contacts.StunHostsLoader;
//PENDING import contacts.TokenStore;

/**
 * Gives every factory in this package its account and contact objects; each provide call builds a
 * new instance, with no caching, except the one session store that the whole graph shares.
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

//PENDING     @Provides
//PENDING     TokenStore provideTokenStore() {
//PENDING         return new TokenStore();
//PENDING     }

    /**
     * The arguments are accepted so the graph creates them first, but the AccountManager is built
     * without them.
     */
//PENDING     @Provides
//PENDING     AccountManager provideAccountManager(SessionStore session,
//PENDING                                          PushTokenSender pushTokenSender,
//PENDING                                          TokenStore tokenStore,
//PENDING                                          DeviceRepository deviceRepository,
//PENDING                                          ContactRepository contactRepository,
//PENDING                                          RemoteClient remoteClient
//PENDING     ) {
//PENDING         return new AccountManager();
//PENDING     }

    @Provides
    @Singleton
    ChatManager provideSyncClient() {
        return new ChatManager();
    }

//PENDING     @Provides
//PENDING     PushTokenSender provideNetworkClient() {
//PENDING         return new PushTokenSender();
//PENDING     }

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
