/*
 * Stand-in for AppsFlyer's attribution SDK, which is not rebuilt: it prints the key that tracking
 * started with.
 */
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
	public static void sendTracking(Context context, String key) {
		System.out.println("AppsFlyerLib: tracking started with " + key);
	}
}
