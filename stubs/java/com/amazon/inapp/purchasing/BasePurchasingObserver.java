package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Stand-in for the Amazon In-App Purchasing SDK (v1) observer base class: the responses of
 * PurchasingManager arrive here, on the main thread. Each callback does nothing until overridden.
 */
public abstract class BasePurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
