// Stand-in for the ads SDK's ad listener, which no served registry has: the stand-in never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
