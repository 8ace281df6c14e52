// Stand-in for Google Play billing (no Play store here): it answers "unpaid", owning no purchase and
// listing no product, unless a test itself calls BillingClient.setOwnedPurchasesForTest.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSkusList(List<String> skusList) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }
}
