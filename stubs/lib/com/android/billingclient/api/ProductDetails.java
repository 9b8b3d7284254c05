/* Stand-in for Google Play Billing (not served at the ProductDetails versions): a store where nothing was bought. */
package com.android.billingclient.api;

/** This store offers no product, so none is ever made. */
public class ProductDetails {
    private ProductDetails() {}
}
