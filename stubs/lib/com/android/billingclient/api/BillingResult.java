/* Stand-in for Google Play Billing (not served at the ProductDetails versions): a store where nothing was bought. */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;
    public BillingResult(int responseCode) { this.responseCode = responseCode; }
    public int getResponseCode() { return responseCode; }
}
