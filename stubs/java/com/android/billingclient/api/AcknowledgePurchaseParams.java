// Stand-in for Google Play billing (no Play store here): it answers "unpaid", owning no purchase and
// listing the products asked for without a price, unless a test itself calls
// BillingClient.setOwnedPurchasesForTest. Its purchase flow takes no payment.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    String purchaseToken;

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * There is no token check here, unlike Play Billing's build, which throws without a token.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
