/* Stand-in for Google Play Billing (not served at the ProductDetails versions): a store where nothing was bought. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class QueryProductDetailsParams {
    final List<String> productIds = new ArrayList<>();

    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        private List<Product> productList = new ArrayList<>();
        public Builder setProductList(List<Product> productList) { this.productList = productList; return this; }
        public QueryProductDetailsParams build() {
            QueryProductDetailsParams params = new QueryProductDetailsParams();
            for (Product product : productList) params.productIds.add(product.productId);
            return params;
        }
    }
    public static class Product {
        String productId;
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private final Product product = new Product();
            public Builder setProductId(String productId) { product.productId = productId; return this; }
            /**
             * The type is ignored: only product ids reach the query, whereas Play Billing sends
             * the type too.
             */
            public Builder setProductType(String productType) { return this; }
            public Product build() { return product; }
        }
    }
}
