// Stand-in for the Google Mobile Ads SDK's AdSize: the one size the app asks for.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize MEDIUM_RECTANGLE = new AdSize();

	private AdSize() { }
}
