/*
 * Stand-in for Flurry's analytics SDK, which is not rebuilt: it prints each event with its
 * parameters.
 */
package com.flurry.android;

import java.util.Map;

public class FlurryAgent {
	public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
		System.out.println("FlurryAgent: " + event + " " + parameters + (timed ? " (timed)" : ""));
	}
}
