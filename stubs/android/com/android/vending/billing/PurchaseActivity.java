// Stand-in for the store's purchase screen: it answers at once, with RESPONSE_CODE, unpaid unless
// test code set the billing stand-in to paid.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean paid = InAppBillingService.paid;
		Intent answer = new Intent().putExtra("RESPONSE_CODE",
				paid ? InAppBillingService.RESULT_OK : InAppBillingService.RESULT_USER_CANCELED);
		setResult(paid ? RESULT_OK : RESULT_CANCELED, answer);
		finish();
	}
}
