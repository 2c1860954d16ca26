// Stand-in for the banner ad manager that the chat room drives: it keeps what it is told and shows no ad.
package com.ads.banner;

import android.app.Activity;
import android.view.View;

public class BannerAdManager {
	public static String adamClientId = "";
	public static String appId = "";
	public static String admobUnitId = "";
	public static String gender = "";
	public static String startDate = "";
	public static String adSequence = "";
	public static String adLocation = "";
	public static String locale = "";

	public Activity activity;
	public View container;

	public void init() { }

	public void showForLocation(String location) { }

	public void stopAll() { }

	public void destroy() {
		activity = null;
		container = null;
	}
}
