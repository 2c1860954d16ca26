// Stand-in for the Google Mobile Ads SDK's AdListener: no ad network is here, so no ad event comes.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() { }

	public void onAdFailedToLoad(int errorCode) { }

	public void onAdLeftApplication() { }

	public void onAdLoaded() { }

	public void onAdOpened() { }
}
