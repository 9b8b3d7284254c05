/* Stand-in for Google Play Billing (not served at the ProductDetails versions): a store where nothing was bought. */
package com.android.billingclient.api;

/** Made only by BillingClient.recordPurchase (a test's own call); acknowledgePurchase marks it. */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
    private final String purchaseToken;
    private final int purchaseState;
    boolean acknowledged;
    public Purchase(String purchaseToken, int purchaseState, boolean acknowledged) {
        this.purchaseToken = purchaseToken; this.purchaseState = purchaseState; this.acknowledged = acknowledged;
    }
    public String getPurchaseToken() { return purchaseToken; }
    public int getPurchaseState() { return purchaseState; }
    public boolean isAcknowledged() { return acknowledged; }
}
