package com.galderex.utility.purchase;

/**
 * Told whether an item of the store is owned.
 */
public interface PurchaseStatusListener {
	void itemPurchaseStatus(String item, boolean isPurchased);
}
