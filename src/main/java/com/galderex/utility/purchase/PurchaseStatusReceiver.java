package com.galderex.utility.purchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each Rpc.Purchase.Status broadcast's item and status to the listener, while one is set.
 */
public class PurchaseStatusReceiver extends BroadcastReceiver {

	PurchaseStatusListener listener;

	public void setPurchaseListener(PurchaseStatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null && PurchaseChecker.ACTION.equals(intent.getAction()))
			listener.itemPurchaseStatus(intent.getStringExtra(PurchaseChecker.ITEM),
					intent.getBooleanExtra(PurchaseChecker.STATUS, false));
	}
}
