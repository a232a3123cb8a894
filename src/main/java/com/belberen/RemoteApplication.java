/*
 * Registers, once at process start, a receiver for OVERRIDE_DIMENSION broadcasts that stores the
 * HEIGHT extra in Util.OVERRIDED_HEIGHT, where MousePadActivity applies it on resume. The receiver
 * is bound to the application object and is not unregistered here.
 */
package com.belberen;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.galderex.utility.Util;

// Main application class that never gets recycled
public class RemoteApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		setReceiver();
	}

	BroadcastReceiver overrideSizeBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing HEIGHT reads as 0, which MousePadActivity treats as no override. WIDTH is
			// only traced.
			int h = intent.getExtras().getInt("HEIGHT");
			int w = intent.getExtras().getInt("WIDTH");

			Util.trace("Inside", "inside Received =" + h + " , " + w);
			Util.OVERRIDED_HEIGHT = h;
		}
	};
	
	/**
	 * Registration failures are only traced, so the height override would then never change.
	 */
	private void setReceiver() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("OVERRIDE_DIMENSION");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(overrideSizeBroadcast, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(overrideSizeBroadcast, filter);
			}
			Util.trace("Inside", "inside registering broadscast");
		} catch (Throwable t) {
			Util.trace("Inside", "inside Erorrrr " + t.toString());
		}
	}
}
