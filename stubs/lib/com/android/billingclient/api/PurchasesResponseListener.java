/* Stand-in for Google Play Billing (not served at the ProductDetails versions): a store where nothing was bought. */
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
