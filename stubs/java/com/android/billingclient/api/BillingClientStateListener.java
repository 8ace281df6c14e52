// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClientStateListener (billing library 5.x; the Play
// store service is not available here). The stand-in answers "unpaid": it owns no purchases and
// lists no products unless a test itself calls BillingClient.setOwnedPurchasesForTest.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
