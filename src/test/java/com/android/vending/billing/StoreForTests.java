package com.android.vending.billing;

/** Test code alone sets the billing stand-in to paid. */
public class StoreForTests {
	public static void setPaid(boolean paid) {
		InAppBillingService.paid = paid;
	}
}
