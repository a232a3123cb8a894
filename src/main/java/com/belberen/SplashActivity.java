/*
 * Shows a splash for two seconds and then opens MainMenuActivity. While resumed, it listens for
 * "Rpc.Purchase.Status" broadcasts and asks PurchaseChecker whether items are already bought.
 * Results for the remove_ad item are copied into Util.isAdsPurchased, which the mouse pad screen
 * reads to hide ads. The listener exists only between onResume and onPause, so a status sent after
 * the splash pauses is not recorded here.
 */
package com.belberen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.galderex.utility.Util;
import com.galderex.utility.purchase.PurchaseChecker;
import com.galderex.utility.purchase.PurchaseStatusListener;
import com.galderex.utility.purchase.PurchaseStatusReceiver;

public class SplashActivity extends Activity implements PurchaseStatusListener {

	PurchaseChecker pChecker = null;
	PurchaseStatusReceiver receiver;
	/**
	 * Fires 2000 ms after onCreate whether or not the purchase check has answered, unless the
	 * splash is destroyed first.
	 */
	Handler showMainPageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent(SplashActivity.this, MainMenuActivity.class);
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// To get maximum screen area remove window title
		// Remove Title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Go for Full Screen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.splash);
		pChecker = new PurchaseChecker(getApplicationContext());
		// The two-second timer does not wait for the purchase check.
		showMainPageHandler.sendMessageDelayed(showMainPageHandler.obtainMessage(), 2000);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping the pending message keeps a destroyed splash from launching the main menu
		// later.
		showMainPageHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A new receiver is made on each resume; the one from the previous resume was
			// unregistered in onPause.
			receiver = new PurchaseStatusReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("Rpc.Purchase.Status");
			receiver.setPurchaseListener(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				this.registerReceiver(receiver, filter);
			}
			// The check runs after registration, so a status broadcast sent in reply already has a
			// receiver.
			pChecker.isItemAlreadyPurchased(); // to check already ads purhcase
		} catch (Throwable t) {

		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			// Remove Receiver
			if (receiver != null) {
				// The listener is cleared before unregistering, so this activity no longer gets
				// callbacks through the old receiver.
				receiver.setPurchaseListener(null);
				unregisterReceiver(receiver);
			}
		} catch (Throwable t) {

		}

	}

	@Override
	public void itemPurchaseStatus(String sku, boolean isItemPurhased) {
		Util.trace("Item Purchase statis is " + isItemPurhased);
		// Other SKUs are ignored, and the name is matched without regard to case.
		if (sku.equalsIgnoreCase("remove_ad")) {
			Util.isAdsPurchased = isItemPurhased;
		}

	}
}
