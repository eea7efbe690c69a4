package com.pv.twonkybeam.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play billing helper (the in-app billing v3 sample's IabHelper), with no Play
 * store behind it. Setup succeeds; an inventory query lists the asked SKUs, titled with their SKU
 * and without a price, and holds no purchase; a purchase flow ends as cancelled by the user, so
 * nothing is ever bought. Only a test's own recordPurchase() puts a purchase in the store: it then
 * shows in the inventory, and a purchase flow for it ends paid. Listeners are called on the main
 * thread.
 */
public class BillingClient {

    static final int RESPONSE_OK = 0;
    static final int RESPONSE_USER_CANCELED = 1;

    private static final Map<String, BillingPurchase> store = new HashMap<String, BillingPurchase>();

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, BillingPurchase info);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PurchaseFinishedListener purchaseListener;
    private int purchaseRequestCode;
    private String purchaseSku;

    /**
     * The context and key are both ignored here, and no purchase signature is ever checked; the
     * helper this imitates keeps the key and uses it to verify the signature of every purchase it
     * returns.
     */
    public BillingClient(Context context, String base64PublicKey) {
    }

    /** For tests only: puts a purchase of sku in the stand-in store. */
    public static synchronized void recordPurchase(String sku) {
        store.put(sku, new BillingPurchase(sku));
    }

    /** For tests only: empties the stand-in store. */
    public static synchronized void clearPurchases() {
        store.clear();
    }

    private static synchronized BillingPurchase findPurchase(String sku) {
        return store.get(sku);
    }

    public void startSetup(final SetupListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(RESPONSE_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final BillingInventory inventory = new BillingInventory();
                synchronized (BillingClient.class) {
                    for (BillingPurchase purchase : store.values()) {
                        inventory.addPurchase(purchase);
                    }
                }
                if (querySkuDetails && moreSkus != null) {
                    for (String sku : moreSkus) {
                        inventory.addSkuDetails(new BillingSkuDetails(sku, "", sku, ""));
                    }
                }
                listener.onQueryInventoryFinished(new BillingResult(RESPONSE_OK, "Inventory refresh successful."),
                        inventory);
            }
        });
    }

    /**
     * With no store app to start, the flow ends on its own as if the store returned to the
     * activity; handleActivityResult() with the same request code ends it earlier.
     */
    public void launchPurchaseFlow(Activity activity, String sku, final int requestCode,
            PurchaseFinishedListener listener, String extraData) {
        // The helper this imitates refuses to start a flow while another async operation runs.
        // This stub has no such check and no check that setup has finished: a second call replaces
        // the pending listener, request code and SKU, and the first listener is then never called.
        purchaseListener = listener;
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        });
    }

    /**
     * The result code and the intent are ignored. Whether the SKU is in the stub store alone
     * decides the outcome: a recorded purchase gives RESPONSE_OK, anything else gives
     * RESPONSE_USER_CANCELED. The helper reads the response from the returned intent and the
     * activity result instead.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        final PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        final BillingPurchase purchase = findPurchase(purchaseSku);
        if (purchase != null) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Success"), purchase);
        } else {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_USER_CANCELED, "User canceled."), null);
        }
        return true;
    }

    public void dispose() {
        purchaseListener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
