/*
 * Checks and buys a single premium SKU through the Amazon in-app purchasing SDK, whose replies
 * arrive asynchronously on the inner observer, which updates this manager's flags. A license check
 * runs queryLicenseState, then a purchase-updates request (deferred until onSdkAvailable if the
 * SDK is not ready yet), then a receipt scan that sets premiumPurchased, then requestProductData,
 * and finally onItemDataResponse reports NO_ERROR or NO_LICENSE with the item list to the
 * callback. A purchase registers a fresh observer, so the next onSdkAvailable issues the purchase
 * request and onPurchaseResponse reports to both callback and listener. A purchase asked for while
 * item data is loading is parked in purchasePending and retried from onItemDataResponse.
 */
package com.pv.twonkybeam.billing;

import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.pv.twonkybeam.billing.access.BillingAccessCallback;
import com.pv.twonkybeam.billing.access.BillingAccessItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonIapManager {

    BillingAccessCallback.BillingAccessResult accessResult = BillingAccessCallback.BillingAccessResult.NOT_INITIALIZED;

    /**
     * Receiver of license and purchase results, replaced on every queryLicenseState;
     * onItemDataResponse and onPurchaseResponse report to it.
     */
    BillingAccessCallback callback = null;

    /**
     * Blocks a second item data request while one is in flight; buyPremiumDRM also sets it during
     * re-registration, and both onItemDataResponse and onPurchaseResponse clear it.
     */
    private boolean itemDataRequestPending = false;

    /**
     * Kept until onPurchaseResponse so the purchase outcome reaches whoever called buyPremiumDRM.
     */
    private PremiumDrmListener purchaseListener = null;
    /**
     * Only assigned when a purchase is deferred, so the retry from onItemDataResponse can pass it
     * back to buyPremiumDRM.
     */
    private Context context = null;

    /**
     * Reset at each license query and set when any receipt matches the premium SKU;
     * onItemDataResponse reads it to pick NO_ERROR or NO_LICENSE.
     */
    private boolean premiumPurchased = false;
    /**
     * Set when buyPremiumDRM is called while item data is still loading; the purchase is then
     * retried from onItemDataResponse.
     */
    private boolean purchasePending = false;

    /**
     * Only set to true, by onSdkAvailable; until then queryLicenseState defers its request.
     */
    private boolean sdkAvailable = false;

    /**
     * Marks a license query made before the SDK was ready, so onSdkAvailable can send it.
     */
    private boolean purchaseUpdatesRequestPending = false;

    /**
     * Marks that the next onSdkAvailable should start the purchase instead of a license query.
     */
    private boolean observerRegistrationPending = false;

    public AmazonIapManager(Context context) {
        Log.v("AmazonIap", "AmazonIap constructor");

        // The SDK answers registration with onSdkAvailable on this observer, which is what makes
        // later requests possible.
        PurchasingManager.registerObserver(new AmazonPurchasingObserver(context));
    }

    /**
     * checks if user has a valid license for DTCP
     */
    public void queryLicenseState(BillingAccessCallback callback) {
        Log.v("AmazonIap", "queryLicenseState");
        this.callback = callback;

        // Cleared before each query so a receipt found by an earlier query does not count as a
        // license now.
        this.premiumPurchased = false;
        // Before onSdkAvailable the request is only flagged, and the observer sends it once the
        // SDK reports ready.
        if (this.sdkAvailable) {
            PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
            Log.v("AmazonIap", "PurchasingManager.initiatePurchaseUpdatesRequest called");
        } else {
            this.purchaseUpdatesRequestPending = true;
            Log.v("AmazonIap", "SDK not available yet.");
        }
    }

    /**
     * gets item data
     */
    public void requestProductData() {
        Log.v("AmazonIap", "getProductData");
        // A second call while a request is in flight only logs, so the callback gets one item
        // result per request.
        if (!itemDataRequestPending) {
            itemDataRequestPending = true;
            final Set<String> productSkus;
            productSkus = new HashSet<String>();

            Log.v("AmazonIap", "getProductData for item: PREMIUM_DRM_SUPPORT");

            productSkus.add("com.pv.twonkybeam.premium_drm_support_001");
            PurchasingManager.initiateItemDataRequest(productSkus);
        } else {
            Log.v("AmazonIap", "getProductData: item data request already pending");
        }
    }

    /**
     * Starts a purchase of the premium SKU; the outcome reaches listener through
     * onPurchaseResponse, or the call is deferred while item data loads.
     */
    public void buyPremiumDRM(PremiumDrmListener listener, Context context) {
        Log.v("AmazonIap", "buyPremiumDRM");
        this.purchaseListener = listener;

        // With nothing in flight the observer is registered again, so the purchase request goes
        // out from onSdkAvailable rather than directly from here.
        if (!itemDataRequestPending) {
            Log.v("AmazonIap", "buyPremiumDRM: no item data request pending");
            itemDataRequestPending = true;
            this.purchasePending = false;

            // need to register again
            this.observerRegistrationPending = true;
            this.purchaseListener = listener;
            PurchasingManager.registerObserver(new AmazonPurchasingObserver(context));
            Log.v("AmazonIap", "buyPremiumDRM: PurchasingManager.registerObserver called");
        } else {
            // Deferred: onItemDataResponse clears itemDataRequestPending first and then calls back
            // in here, which then takes the registration branch.
            this.purchasePending = true;
            this.context = context;

            Log.d("AmazonIap", "buyPremiumDRM: item data request pending");
        }
    }

    /**
     * Sends the purchase request for the fixed SKU; the result comes back in onPurchaseResponse,
     * which notifies the listener stored in purchaseListener.
     */
    public void requestPremiumDRMPurchase(PremiumDrmListener listener) {
        Log.v("AmazonIap", "requestPremiumDRMPurchase");

        String sku = "com.pv.twonkybeam.premium_drm_support_001";
        PurchasingManager.initiatePurchaseRequest(sku);

        Log.v("AmazonIap", "requestPremiumDRMPurchase: item purchase request sent");
    }


    /**
     * Receives SDK callbacks and works directly on the enclosing manager's flags, so one manager's
     * state is shared by every observer it registers.
     */
    private class AmazonPurchasingObserver extends BasePurchasingObserver {

        AmazonPurchasingObserver(Context context) {
            super(context);
        }

        @Override
        public void onSdkAvailable(boolean isSandboxMode) {
            Log.v("AmazonIap", "onSdkAvailable received: Response -" + isSandboxMode);

            AmazonIapManager.this.sdkAvailable = true;

            // A pending purchase wins over a pending license query; in that case
            // purchaseUpdatesRequestPending stays set and is not sent on this call.
            if (AmazonIapManager.this.observerRegistrationPending) {
                Log.v("AmazonIap", "mPurchaseObserverRegistrationPending = true");
                AmazonIapManager.this.observerRegistrationPending = false;
                requestPremiumDRMPurchase(AmazonIapManager.this.purchaseListener);
            } else if (AmazonIapManager.this.purchaseUpdatesRequestPending) {
                // Offset.BEGINNING asks for the full purchase history, so receipts from earlier
                // sessions are scanned too.
                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
                Log.v("AmazonIap",
                      "mItemDataRequestPending = true, PurchasingManager.initiatePurchaseUpdatesRequest called");
                AmazonIapManager.this.purchaseUpdatesRequestPending = false;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            Log.v("AmazonIap", "onPurchaseUpdatesResponse status:"
                  + response.getPurchaseUpdatesRequestStatus());

            if (response.getPurchaseUpdatesRequestStatus()
                    == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {

                // Stops at the first receipt for the premium SKU; one match is enough to grant the
                // license.
                for (final Receipt receipt : response.getReceipts()) {
                    Log.v("AmazonIap", "onPurchaseUpdatesResponse found SKU: receipt.getSku()");
                    if (receipt.getSku().equals("com.pv.twonkybeam.premium_drm_support_001")) {
                        AmazonIapManager.this.premiumPurchased = true;
                        Log.v("AmazonIap", "onPurchaseUpdatesResponse item already purchased");
                        break;
                    }
                }
                // Chains into the item data request so the callback gets price and title along
                // with the license state in one answer.
                requestProductData();
            } else {
                callback.onAccessResultWithItems(BillingAccessCallback.BillingAccessResult.ERROR, null);
            }
        }

        @Override
        public void onItemDataResponse(ItemDataResponse response) {

            Log.v("AmazonIap", "onItemDataResponse received status: " + response.getItemDataRequestStatus());
            // Cleared before the retry at the end, so a deferred buyPremiumDRM call takes the
            // registration branch instead of deferring again.
            itemDataRequestPending = false;

            ItemDataResponse.ItemDataRequestStatus status = response.getItemDataRequestStatus();

            // Only one SKU is requested, so SUCCESSFUL_WITH_UNAVAILABLE_SKUS means that SKU is
            // missing and is reported as an error.
            if (status == ItemDataResponse.ItemDataRequestStatus.FAILED
                || status == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS) {

                if (callback != null) {
                    callback.onAccessResultWithItems(BillingAccessCallback.BillingAccessResult.ERROR, null);
                    // Returning here skips the deferred purchase retry below; it only runs after a
                    // successful item response or when no callback is set.
                    return;
                } else {
                    Log.i("AmazonIap", "onItemDataResponse no callback set");
                }
            } else {
                Map<String, Item> items = response.getItemData();
                final ArrayList<BillingAccessItem> result = new ArrayList<BillingAccessItem>();

                // Only the premium SKU is copied into the result, so the list holds zero or one
                // item.
                for (final String sku : items.keySet()) {

                    Log.i("AmazonIap", "onItemDataResponse found SKU: " + sku);
                    Item item = null;
                    if (sku.equals("com.pv.twonkybeam.premium_drm_support_001")) {
                        item = items.get(sku);
                        Log.i("AmazonIap", "onItemDataResponse DTCP feature package found");
                        final BillingAccessItem iapItem = new BillingAccessItem();
                        iapItem.sku = sku;
                        iapItem.price = item.getPrice();
                        iapItem.title = item.getTitle();
                        iapItem.description = item.getDescription();
                        result.add(iapItem);
                    }
                }


                if (AmazonIapManager.this.premiumPurchased) {
                    callback.onAccessResultWithItems(BillingAccessCallback.BillingAccessResult.NO_ERROR, result);
                } else {
                    callback.onAccessResultWithItems(BillingAccessCallback.BillingAccessResult.NO_LICENSE, result);
                }

            }

            // Replays a purchase asked for while this item data request was in flight, using the
            // listener and context saved then.
            if (purchasePending) {
                buyPremiumDRM(purchaseListener, context);
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            Log.v("AmazonIap", "onPurchaseResponse " + response.getPurchaseRequestStatus());
            // Cleared so a later buyPremiumDRM call starts a new registration instead of being
            // deferred.
            itemDataRequestPending = false;

            // FAILED and INVALID_SKU count as errors; every other status is reported as success.
            if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.FAILED
                || response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU) {
                // The listener is only notified when a callback is set as well, so a purchase made
                // before any license query reports nothing.
                if (callback != null) {
                    callback.onAccessResult(BillingAccessCallback.BillingAccessResult.ERROR);
                    purchaseListener.onFailure();
                }
            } else {
                if (callback != null) {
                    callback.onAccessResult(BillingAccessCallback.BillingAccessResult.NO_ERROR);
                    purchaseListener.onSuccess();
                }
            }
        }

        @Override
        public void onGetUserIdResponse(GetUserIdResponse response) {
            Log.v("AmazonIap", "onGetUserIdResponse ");
        }
    }

    /**
     * Receives the outcome of a purchase started by buyPremiumDRM, through onPurchaseResponse.
     */
    public interface PremiumDrmListener {
        void onSuccess();

        void onFailure();
    }

}
