package com.pv.twonkybeam.billing;

/**
 * Stand-in for the Play billing helper's SKU details (the in-app billing v3 sample's SkuDetails):
 * what the store tells about one product.
 */
public class BillingSkuDetails {

    private final String sku;
    private final String price;
    private final String title;
    private final String description;

    public BillingSkuDetails(String sku, String price, String title, String description) {
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
