package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Amazon In-App Purchasing SDK (v1) PurchasingManager, with no Amazon store
 * behind it. Each request is answered on the main thread through the last registered observer:
 * the SDK is available (sandbox), the purchase history holds no receipt, every asked SKU is an
 * entitlement titled with its SKU and no price, and a purchase request fails, so nothing is ever
 * bought. Each request returns its request id.
 */
public final class PurchasingManager {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static BasePurchasingObserver observer;
    private static int lastRequestId;

    private PurchasingManager() {
    }

    public static synchronized void registerObserver(final BasePurchasingObserver obs) {
        observer = obs;
        handler.post(new Runnable() {
            @Override
            public void run() {
                obs.onSdkAvailable(true);
            }
        });
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String id = nextRequestId();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, Collections.<Receipt>emptySet());
        final BasePurchasingObserver obs = observer;
        handler.post(new Runnable() {
            @Override
            public void run() {
                obs.onPurchaseUpdatesResponse(response);
            }
        });
        return id;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String id = nextRequestId();
        final Map<String, Item> items = new HashMap<String, Item>();
        for (String sku : skus) {
            items.put(sku, new Item(sku, "", Item.ItemType.ENTITLED, sku, ""));
        }
        final ItemDataResponse response = new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, items);
        final BasePurchasingObserver obs = observer;
        handler.post(new Runnable() {
            @Override
            public void run() {
                obs.onItemDataResponse(response);
            }
        });
        return id;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String id = nextRequestId();
        final PurchaseResponse response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED);
        final BasePurchasingObserver obs = observer;
        handler.post(new Runnable() {
            @Override
            public void run() {
                obs.onPurchaseResponse(response);
            }
        });
        return id;
    }

    private static synchronized String nextRequestId() {
        return String.valueOf(++lastRequestId);
    }
}
