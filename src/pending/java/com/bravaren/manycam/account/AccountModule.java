package com.bravaren.manycam.account;

import android.content.Context;

import billing.BillingClient;
import app.contacts.AccountManager;
import app.contacts.ChatManager;
import app.contacts.ContactRepository;
import app.contacts.DeviceIdentity;
import contacts.DeviceInfo;
import app.contacts.DeviceRepository;
import app.contacts.PushTokenSender;
import app.contacts.RemoteClient;
import contacts.SessionStore;
import app.contacts.StunHostsLoader;
import contacts.TokenStore;

/**
 * Gives every factory in this package its account and contact objects; each provide call builds a
 * new instance, with no caching.
 */
public class AccountModule {

    private final Context context;

    public AccountModule(Context context) {
        this.context = context;
    }

    SessionStore provideSessionStore() {
        return new SessionStore();
    }

    ContactRepository provideAccountService() {
        return new ContactRepository();
    }

    BillingClient provideBillingClient() {
        return new BillingClient();
    }

    DeviceRepository provideProfileStore() {
        return new DeviceRepository();
    }

    TokenStore provideTokenStore() {
        return new TokenStore();
    }

    /**
     * The arguments are accepted so the graph creates them first, but the AccountManager is built
     * without them.
     */
    AccountManager provideAccountManager(SessionStore session,
                                         PushTokenSender pushTokenSender,
                                         TokenStore tokenStore,
                                         DeviceRepository deviceRepository,
                                         ContactRepository contactRepository,
                                         RemoteClient remoteClient
    ) {
        return new AccountManager();
    }

    ChatManager provideSyncClient() {
        return new ChatManager();
    }

    PushTokenSender provideNetworkClient() {
        return new PushTokenSender();
    }

    RemoteClient provideCacheStore() {
        return new RemoteClient();
    }

    StunHostsLoader provideEventBus() {
        return new StunHostsLoader();
    }

    DeviceInfo provideCredentialStore() {
        // Reads device info from the context passed in when the module was built.
        return DeviceIdentity.getDeviceInfo(context);
    }
}
