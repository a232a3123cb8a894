// Stand-in for the store's in-app billing service, which can't be had here: it owns nothing and its
// purchase screen answers unpaid. Only test code sets paid.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

public final class InAppBillingService {

	public static final int	RESULT_OK				=	0;
	public static final int	RESULT_USER_CANCELED	=	1;

	static boolean paid = false;

	public static boolean isPurchased(Context context, String item) {
		return paid;
	}

	/**
	 * The store's purchase screen for the item, to be started for a result.
	 */
	public static Intent getBuyIntent(Context context, String item) {
		return new Intent(context, PurchaseActivity.class).putExtra("ITEM_ID", item);
	}
}
