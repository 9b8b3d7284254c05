/* Stand-in for Google Play Billing (not served at the ProductDetails versions): a store where nothing was bought. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A product of this store's own catalogue: the one subscription, "standard_subscription", with a
 * monthly and a yearly offer. Its offers are what the plan lists show; buying one grants nothing.
 */
public class ProductDetails {
    /**
     * A fixed catalogue: queries can only find this one subscription with these two offers and
     * prices, unlike Play Billing, which returns what the Play Console lists for the app.
     */
    static final List<ProductDetails> CATALOGUE = Arrays.asList(new ProductDetails("standard_subscription",
            new SubscriptionOfferDetails("offer-monthly", new PricingPhase("$4.99", "USD", "P1M")),
            new SubscriptionOfferDetails("offer-yearly", new PricingPhase("$49.99", "USD", "P1Y"))));

    private final String productId;
    private final List<SubscriptionOfferDetails> offers;

    private ProductDetails(String productId, SubscriptionOfferDetails... offers) {
        this.productId = productId;
        this.offers = Arrays.asList(offers);
    }

    public String getProductId() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    /**
     * Unknown ids are dropped; results follow catalogue order, and product type plays no part.
     */
    static List<ProductDetails> find(List<String> productIds) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails product : CATALOGUE) if (productIds.contains(product.productId)) found.add(product);
        return found;
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases phases;

        private SubscriptionOfferDetails(String offerToken, PricingPhase... phases) {
            this.offerToken = offerToken;
            this.phases = new PricingPhases(Arrays.asList(phases));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return phases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> list;

        private PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static class PricingPhase {
        private final String formattedPrice, currencyCode, billingPeriod;

        private PricingPhase(String formattedPrice, String currencyCode, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.currencyCode = currencyCode;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return currencyCode;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
