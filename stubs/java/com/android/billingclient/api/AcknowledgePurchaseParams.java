// Stand-in for Google Play billing (no Play store here): it answers "unpaid", owning no purchase and
// listing no product, unless a test itself calls BillingClient.setOwnedPurchasesForTest.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
