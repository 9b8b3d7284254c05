/* Stand-in for Google Play Billing (not served at the ProductDetails versions): a store where nothing was bought. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** This store offers no product, so none is ever made; the members are those the app reads. */
public class ProductDetails {
    private ProductDetails() {}

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return Collections.emptyList();
    }

    public static class SubscriptionOfferDetails {
        private SubscriptionOfferDetails() {}

        public String getOfferToken() {
            return "";
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public static class PricingPhases {
        private PricingPhases() {}

        public List<PricingPhase> getPricingPhaseList() {
            return Collections.emptyList();
        }
    }

    public static class PricingPhase {
        private PricingPhase() {}

        public String getFormattedPrice() {
            return "";
        }

        public String getPriceCurrencyCode() {
            return "";
        }

        public String getBillingPeriod() {
            return "";
        }
    }
}
