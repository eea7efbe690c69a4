/*
 * Holds the identifier, price, title and description of one purchasable item.
 */
package com.pv.twonkybeam.billing.access;

public class BillingAccessItem {

	public String sku;
	public String price;
	public String title;
	public String description;
}
