// Stand-in for Google Play billing (no Play store here): it answers "unpaid", owning no purchase and
// listing no product, unless a test itself calls BillingClient.setOwnedPurchasesForTest.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
