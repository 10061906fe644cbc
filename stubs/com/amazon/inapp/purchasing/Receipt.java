/*
 * Part of the stand-in for Amazon's In-App Purchasing SDK (v1), a billing service that is not
 * rebuilt; PurchasingManager says how it answers.
 */
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String sku;
	private final Item.ItemType itemType;

	Receipt(String sku, Item.ItemType itemType) {
		this.sku = sku;
		this.itemType = itemType;
	}

	public String getSku() {
		return sku;
	}

	public Item.ItemType getItemType() {
		return itemType;
	}

	/** Entitlements have no subscription period. */
	public String getSubscriptionPeriod() {
		return null;
	}
}
