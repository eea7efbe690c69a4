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

    /**
     * This stub always reports sandbox mode, whereas the SDK reports whether the app runs against
     * the sandbox or the live store.
     */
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
        return answer(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                Collections.<Receipt>emptySet()));
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final Map<String, Item> items = new HashMap<String, Item>();
        for (String sku : skus) {
            items.put(sku, new Item(sku, "", Item.ItemType.ENTITLED, sku, ""));
        }
        return answer(new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, items));
    }

    /**
     * This stub always answers FAILED without showing anything, whereas the SDK hands the request
     * to the Amazon Appstore and answers with the buyer's outcome.
     */
    public static String initiatePurchaseRequest(String sku) {
        return answer(new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED));
    }

    /** Hands the response to the observer on the main thread and returns a new request id. */
    private static synchronized String answer(final Object response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final BasePurchasingObserver o = observer;
                if (o == null) {
                    return;
                }
                if (response instanceof PurchaseUpdatesResponse) {
                    o.onPurchaseUpdatesResponse((PurchaseUpdatesResponse) response);
                } else if (response instanceof ItemDataResponse) {
                    o.onItemDataResponse((ItemDataResponse) response);
                } else {
                    o.onPurchaseResponse((PurchaseResponse) response);
                }
            }
        });
        return String.valueOf(++lastRequestId);
    }
}
