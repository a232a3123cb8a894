package com.galderex.utility.purchase;

import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

/**
 * Asks the store's billing whether the ad removal is owned and broadcasts the answer to this app.
 */
public class PurchaseChecker {

	static final String	ACTION		=	"Rpc.Purchase.Status";
	static final String	ITEM		=	"ITEM";
	static final String	STATUS		=	"STATUS";
	static final String	REMOVE_AD	=	"remove_ad";

	Context context;

	public PurchaseChecker(Context context) {
		this.context = context;
	}

	public void isItemAlreadyPurchased() {
		Intent status = new Intent(ACTION);
		status.setPackage(context.getPackageName());
		status.putExtra(ITEM, REMOVE_AD);
		status.putExtra(STATUS, InAppBillingService.isPurchased(context, REMOVE_AD));
		context.sendBroadcast(status);
	}
}
