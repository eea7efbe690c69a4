/*
 * Connects the app to in-app billing for one premium SKU and reports whether it is owned through a
 * BillingAccessCallback. init creates the billing client and starts its setup, and only a
 * successful setup triggers the inventory query. The inventory listener builds one item from the
 * SKU details and reports NO_ERROR if the SKU is purchased, NO_LICENSE if not, or ERROR.
 * startPurchase launches the purchase flow and reports its outcome, and onActivityResult passes
 * activity results to the client. A shared queryPending flag lets only one query or purchase run
 * at a time.
 */
package com.pv.twonkybeam.billing.access;

import android.content.Context;
import android.content.Intent;

import com.pv.twonkybeam.LicenseManager;
import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.billing.BillingClient;
import com.pv.twonkybeam.billing.BillingInventory;
import com.pv.twonkybeam.billing.BillingPurchase;
import com.pv.twonkybeam.billing.BillingResult;
import com.pv.twonkybeam.billing.BillingSkuDetails;
import com.pv.twonkybeam.billing.access.BillingAccessCallback.BillingAccessResult;
import com.pv.twonkybeam.log.Logger;

import java.util.ArrayList;

public class BillingAccessManager {
	private static final String TAG = BillingAccessManager.class.getSimpleName();

	/**
	 * Set only by the inventory listener; true when the inventory holds a purchase of the premium
	 * SKU.
	 */
	boolean premium = false;
	BillingClient iabHelper;
	BillingAccessResult accessResult = BillingAccessResult.NOT_INITIALIZED;
	BillingAccessCallback callback = null;

	/**
	 * Set before a query or purchase flow starts and cleared in its listener, so a request made
	 * while one is running is dropped without any callback.
	 */
	private boolean queryPending = false;

	/**
	 * Must run first: queryInventory, startPurchase and onActivityResult all do nothing without
	 * the client created here.
	 */
	public void init(Context context, BillingAccessCallback callback) {
		Logger.error(TAG, "init()");
		this.callback = callback;

		accessResult = BillingAccessResult.PENDING;

		String base64EncodedPublicKey = LicenseManager.reverseString("");
		iabHelper = new BillingClient(context, "" + base64EncodedPublicKey);
		iabHelper.startSetup(new BillingClient.SetupListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				if (result.isSuccess()) {
					queryInventory();

				} else {
					Logger.error(TAG, "Problem setting up In-app Billing: " + result);
					// On setup failure the client is disposed and cleared, so later queries and
					// purchases do nothing, onActivityResult returns false, and no callback is
					// made.
					if (iabHelper != null) {
						iabHelper.dispose();
					}
					iabHelper = null;
				}
			}
		});
	}

	private void queryInventory() {
		Logger.error(TAG, "queryInventory()");
		ArrayList<String> additionalSkuList = new ArrayList<String>();
		// The premium SKU is put in the query list, and the listener later looks up its details by
		// the same id.
		additionalSkuList.add("premium_drm_support_001");

		if (iabHelper != null && !queryPending) {
			queryPending = true;
			iabHelper.queryInventoryAsync(true, additionalSkuList, inventoryListener);
		}
	}

	/**
	 * Results go through onAccessResult without items: a failure reports NO_LICENSE and a success
	 * reports NO_ERROR. The flow starts only with a non-null activity, an existing client and
	 * nothing pending.
	 */
	public void startPurchase(TwonkyBeamBaseActivity activity, int requestCode) {
		BillingClient.PurchaseFinishedListener purchaseListener = new BillingClient.PurchaseFinishedListener() {

			@Override
			public void onPurchaseFinished(BillingResult result, BillingPurchase info) {
				// Cleared before the result is checked, so a new query or purchase can start after
				// either outcome.
				queryPending = false;

				if (result.isFailure()) {
					Logger.error(TAG, "onIapPurchaseFinished failed " + result.getMessage());

					if (callback != null) {
						callback.onAccessResult(BillingAccessResult.NO_LICENSE);
					}

				} else {
					Logger.error(TAG, "onIapPurchaseFinished success " + result.getMessage());

					if (callback != null) {
						callback.onAccessResult(BillingAccessResult.NO_ERROR);
					}
				}
			}
		};
		if (activity != null) {
			if (iabHelper != null && !queryPending) {
				queryPending = true;
				iabHelper.launchPurchaseFlow(activity, "premium_drm_support_001", requestCode, purchaseListener, TwonkyBeamApplication.getPackageVersion());
			}

		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = iabHelper != null ? iabHelper.handleActivityResult(requestCode, resultCode, data) : false;

		return handled;
	}

	BillingClient.QueryInventoryListener inventoryListener = new BillingClient.QueryInventoryListener() {

		@Override
		public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
			queryPending = false;
			if (result.isFailure()) {
				Logger.error(TAG, "onQueryInventoryFinished failed " + result.getMessage());
				if (callback != null) {
					callback.onAccessResultWithItems(BillingAccessResult.ERROR, null);
				}

			} else {
				Logger.error(TAG, "onQueryInventoryFinished success " + result.getMessage());
				// A null inventory or a missing premium SKU reports ERROR with a null list, just
				// like a failed query.
				BillingSkuDetails premiumSkuDetails;
				if (inventory != null) {
					premiumSkuDetails = inventory.getSkuDetails("premium_drm_support_001");
				} else {
					premiumSkuDetails = null;
				}
				if (premiumSkuDetails == null) {
					if (callback != null) {
						callback.onAccessResultWithItems(BillingAccessResult.ERROR, null);
					}
				} else {
					ArrayList<BillingAccessItem> items = new ArrayList<BillingAccessItem>();

					BillingAccessItem item = new BillingAccessItem();
					item.sku = premiumSkuDetails.getSku();
					item.price = premiumSkuDetails.getPrice();
					item.title = premiumSkuDetails.getTitle();
					item.description = premiumSkuDetails.getDescription();
					items.add(item);

					// inventory cannot be null here, because premiumSkuDetails was only found
					// through it.
					premium = inventory.hasPurchase("premium_drm_support_001");
					Logger.error(TAG, "onQueryInventoryFinished success " + result.getMessage());
					Logger.error(TAG, "onQueryInventoryFinished isPremium " + premium);

					if (callback != null) {
						// Both branches pass the same one-item list, and only the result code says
						// whether the item is owned.
						if (premium) {
							callback.onAccessResultWithItems(BillingAccessResult.NO_ERROR, items);
						} else {
							callback.onAccessResultWithItems(BillingAccessResult.NO_LICENSE, items);
						}

					}
				}

			}
		}
	};

}
