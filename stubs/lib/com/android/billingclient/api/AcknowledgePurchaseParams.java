/* Stand-in for Google Play Billing (not served at the ProductDetails versions): a store where nothing was bought. */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String purchaseToken;
    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();
        public Builder setPurchaseToken(String purchaseToken) { params.purchaseToken = purchaseToken; return this; }
        public AcknowledgePurchaseParams build() { return params; }
    }
}
