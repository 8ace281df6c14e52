// Stand-in for Google Play billing (no Play store here): it answers "unpaid", owning no purchase and
// listing the products asked for without a price, unless a test itself calls
// BillingClient.setOwnedPurchasesForTest. Its purchase flow takes no payment.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    final List<String> skus = new ArrayList<>();

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skus.addAll(skusList);
            return this;
        }

        /**
         * The type is ignored here; Play Billing's build throws when none was set.
         */
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
