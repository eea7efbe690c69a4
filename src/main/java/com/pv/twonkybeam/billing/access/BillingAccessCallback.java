/*
 * Defines the result codes and the two callbacks through which billing access outcomes are
 * reported, with or without item details.
 */
package com.pv.twonkybeam.billing.access;

import java.util.List;

public interface BillingAccessCallback {

	public enum BillingAccessResult {
		NO_ERROR, NOT_INITIALIZED, PENDING, NO_LICENSE, ERROR
	}

	void onAccessResult(BillingAccessResult result);

	void onAccessResultWithItems(BillingAccessResult result, List<BillingAccessItem> items);

}
