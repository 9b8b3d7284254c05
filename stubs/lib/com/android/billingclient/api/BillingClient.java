/* Stand-in for Google Play Billing (not served at the ProductDetails versions): a store where nothing was bought. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects at once; lists its own catalogue's products; a billing flow grants nothing (the user
 * cancels). Purchases appear only through recordPurchase, a test's own call.
 */
public class BillingClient {
    private static final List<Purchase> purchases = new ArrayList<>();
    private static BillingClient latest;
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; latest = this; }

    /** Test hook: the store records a purchase and tells the newest client's listener, as after a paid flow. */
    public static Purchase recordPurchase(String purchaseToken) {
        Purchase purchase = new Purchase(purchaseToken, Purchase.PurchaseState.PURCHASED, false);
        synchronized (purchases) { purchases.add(purchase); }
        if (latest != null && latest.listener != null) {
            latest.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), new ArrayList<>(Collections.singletonList(purchase)));
        }
        return purchase;
    }

    /** Test hook: the store forgets every recorded purchase. */
    public static void clearPurchases() {
        synchronized (purchases) { purchases.clear(); }
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> list;
        synchronized (purchases) { list = new ArrayList<>(purchases); }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), ProductDetails.find(params.productIds));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED);
        if (listener != null) listener.onPurchasesUpdated(result, null);
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        synchronized (purchases) {
            for (Purchase purchase : purchases) if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }
}
