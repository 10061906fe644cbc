/*
 * Logs analytics events through FlurryAgent. The constants name the in-app purchase events, the
 * action parameter and the action values that are logged under it.
 */
package com.privotec.mobile.services;

import com.flurry.android.FlurryAgent;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class AnalyticsService {
	public static final String FLURRY_EVENT_INAPP_PURCHASE_PREFIX = "In-App Purchase";
	public static final String FLURRY_EVENT_TOTAL_INAPP_PURCHASE = "Total In-App Purchases";
	public static final String FLURRY_PARAM_INAPP_ACTION = "action";
	public static final String FLURRY_VALUE_CANCELED_NO_INTERNET = "canceled - no internet";
	public static final String FLURRY_VALUE_BILLING_NOT_SUPPORTED = "billing not supported";
	public static final String FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE = "completed - purchased";
	public static final String FLURRY_VALUE_PURCHASE_COMPLETED_ALREADY_ENTITLED = "completed - already entitled";
	public static final String FLURRY_VALUE_PURCHASE_FAILED = "failed";
	public static final String FLURRY_VALUE_PURCHASE_INVALID_SKU = "invalid sku";

	/**
	 * Wraps the single param and value in a fresh map, so each call logs exactly one parameter.
	 * The timed flag goes to FlurryAgent unchanged.
	 */
	public void logEventWithParam(String event, String param, String value, boolean timed) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(param, value);
		FlurryAgent.logEvent(event, params, timed);
	}
}
