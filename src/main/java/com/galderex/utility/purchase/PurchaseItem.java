package com.galderex.utility.purchase;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;

/**
 * Starts the store's purchase of the ad removal; the store answers in the activity's
 * onActivityResult with RESPONSE_CODE.
 */
public class PurchaseItem {

	static final int	REQUEST_CODE	=	148019;

	Activity activity;

	public PurchaseItem(Activity activity) {
		this.activity = activity;
	}

	public void connectForPurchase() {
		activity.startActivityForResult(InAppBillingService.getBuyIntent(activity, PurchaseChecker.REMOVE_AD), REQUEST_CODE);
	}
}
