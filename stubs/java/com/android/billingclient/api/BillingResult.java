// Stand-in for Google Play billing (no Play store here): it answers "unpaid", owning no purchase and
// listing no product, unless a test itself calls BillingClient.setOwnedPurchasesForTest.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
