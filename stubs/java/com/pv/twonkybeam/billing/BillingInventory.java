package com.pv.twonkybeam.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play billing helper's inventory (the in-app billing v3 sample's Inventory): the
 * SKU details and the purchases an inventory query found, by SKU.
 */
public class BillingInventory {

    private final Map<String, BillingSkuDetails> skuDetails = new HashMap<String, BillingSkuDetails>();
    private final Map<String, BillingPurchase> purchases = new HashMap<String, BillingPurchase>();

    void addSkuDetails(BillingSkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(BillingPurchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public BillingSkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
