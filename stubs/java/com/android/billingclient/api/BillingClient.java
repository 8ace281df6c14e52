// Stand-in for Google Play billing (no Play store here): it answers "unpaid", owning no purchase and
// listing the products asked for without a price, unless a test itself calls
// BillingClient.setOwnedPurchasesForTest. Its purchase flow takes no payment.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    /**
     * Only a test may give the stand-in a purchase; otherwise nothing is ever owned. A purchase that
     * is not acknowledged yet is what the purchase flow of its product hands back.
     */
    public static synchronized void setOwnedPurchasesForTest(List<Purchase> purchases) {
        ownedPurchases.clear();
        ownedPurchases.addAll(purchases);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener and without enablePendingPurchases, both of which make Play
         * Billing's build throw; a flow then posting to a null listener fails when the post runs.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    /**
     * The type is ignored, so every owned purchase comes back, whereas Play Billing lists only the
     * purchases of the type asked for.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> owned;
        synchronized (BillingClient.class) {
            owned = new ArrayList<>(ownedPurchases);
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }

    /** The products asked for, with no price: no store has priced them. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            try {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /** Only a purchase that a test gave the stand-in can be acknowledged. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = findOwned(p -> p.getPurchaseToken().equals(params.purchaseToken));
        if (purchase != null) {
            purchase.acknowledge();
        }
        int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    /**
     * The store's purchase screen is not there to take a payment: the flow answers unavailable,
     * unless a test gave the stand-in an unacknowledged purchase of the product, which it hands back.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = findOwned(p -> !p.isAcknowledged() && p.getSkus().contains(params.skuDetails.getSku()));
        if (purchase == null) {
            return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
        }
        mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        return new BillingResult(BillingResponseCode.OK);
    }

    private static synchronized Purchase findOwned(Predicate<Purchase> test) {
        for (Purchase purchase : ownedPurchases) {
            if (test.test(purchase)) {
                return purchase;
            }
        }
        return null;
    }
}
