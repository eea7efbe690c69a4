package com.pv.twonkybeam.billing;

/**
 * Stand-in for the Play billing helper's purchase (the in-app billing v3 sample's Purchase): one
 * owned SKU.
 */
public class BillingPurchase {

    private final String sku;

    public BillingPurchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
