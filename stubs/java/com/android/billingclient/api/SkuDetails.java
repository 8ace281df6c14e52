// Stand-in for Google Play billing (no Play store here): it answers "unpaid", owning no purchase and
// listing the products asked for without a price, unless a test itself calls
// BillingClient.setOwnedPurchasesForTest. Its purchase flow takes no payment.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getPrice() {
        return parsedJson.optString("price");
    }
}
