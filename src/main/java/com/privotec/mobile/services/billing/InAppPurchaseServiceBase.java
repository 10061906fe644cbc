/*
 * Base in-app billing logic that maps store product ids to user-data keys and keeps purchase flags
 * as "0"/"1" strings in UserDataService. The same flags are mirrored to native code as 0/1 floats
 * through ActionUtilsWrapperJni. The mapping is built in init from the plist item list before
 * start, and purchase, refund, price and ad logic all go through that shared static map. Purchase
 * callbacks reach setItemsState, which updates flags, saves them, notifies native code and
 * switches ads. The hook methods at the end do nothing here, and a subclass can override them.
 */
package com.privotec.mobile.services.billing;

import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.services.ActionUtilsWrapperJni;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.ApplicationService;
import com.privotec.mobile.services.RepositoryService;
import com.privotec.mobile.services.S3Service;
import com.privotec.mobile.services.UserDataService;
import com.privotec.mobile.services.XmlService;
import com.privotec.mobile.services.di.DI;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class InAppPurchaseServiceBase {
	protected static final String TAG = "InAppBilling";
	
	/**
	 * Holds the store id of the product last passed to purchase; setItemsState falls back to it
	 * for callback ids that carry a purchased, refunded or canceled status.
	 */
	protected static String mSku = "_full_version";
	protected static String mInGameLocation = " ";

	/**
	 * Maps store id to user-data key; being bidirectional, getKey also turns a user-data key back
	 * into its store id. It is static and shared by all instances, and it is filled only once.
	 */
	protected static BidiMap mStoreToUserDataBidiMap = new DualHashBidiMap(); 
	/**
	 * Each price entry is set to "Buy" when the product keys are built.
	 */
	protected static Map<String, String> mStorePricesMap = new LinkedHashMap<String, String>();
	
	public static Cocos2dxActivity mMainActivity = null;
	
	protected static boolean mIsBillingSupported = false;
	protected static boolean mRestoreRequestSent = false;

	public static String mTestInAppFlag = null;
	
	public static String IN_APP_PRODUCT_FULL_VERSION = "inAppProductFullVersion";
	public static String IN_APP_PRODUCT_REMOVE_ADS  = "inAppProductRemoveAds";
	public static String IN_APP_PRODUCT_PREFIX = "inAppProduct";
	public static String IN_APP_INFO_TYPE_PRICE = "price";
	public static String IN_APP_INFO_TYPE_DESCRIPTION = "description";
	public static String PURCHASED_ITEM_NO_STR = "0";
	public static String PURCHASED_ITEM_YES_STR = "1";
	public static float  PURCHASED_ITEM_NO_FLOAT = 0.0f;
	public static float 	PURCHASED_ITEM_YES_FLOAT = 1.0f;
	
	@Inject
	protected AnalyticsService analyticsService;
	
	@Inject
	protected UserDataService userDataService = null;
	
	public boolean mStarted = false;

	// Base
	public void init(Cocos2dxActivity mainActivity) {
		mMainActivity = mainActivity;
		
		initUserData();
		prepareProductKeys();
	}
	
	public void start(boolean buyAll) {
		// Guards against a second start on the same instance, so observers are registered only
		// once.
		if (false == mStarted) {
			mStarted = true;
			
			registerObservers();
			
			if (buyAll)
			{
				// With buyAll, every mapped product is marked purchased, saved and pushed to
				// native code before ads are set up.
				MapIterator it = mStoreToUserDataBidiMap.mapIterator();
				while (it.hasNext()) {
					it.next();
					String currUserDataKey = (String) it.getValue();
					setUserPreferences(currUserDataKey, PURCHASED_ITEM_YES_STR);
				}
				
				saveUserPreferences();
				updateParams();
			}
			
			initAds();
		}
	}
	
	public void initAds() {
		if(isAdsActive()) mMainActivity.applyAds(true);
	}
	
	public boolean isAdsActive() {
		String purchasedAdsVal = getUserPreferences(IN_APP_PRODUCT_REMOVE_ADS);
		// Ads stay on while the remove-ads flag is missing or exactly "0".
		return ((purchasedAdsVal == null) || (PURCHASED_ITEM_NO_STR.equals(purchasedAdsVal))) ? true : false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	// User Preferences	
	protected void setUserPreferences(String key, String val) {
		userDataService.put(key, val);		
	}
	
	protected String getUserPreferences(String key) {
		return userDataService.get(key);
	}

	protected void saveUserPreferences() {
		userDataService.save();
	}

	protected void restoreDatabase() {
		String purchasedAppVal = getUserPreferences(IN_APP_PRODUCT_FULL_VERSION);
		// Runs only while the full-version key has never been stored; it writes "0" for each
		// mapped key that is absent and leaves existing values untouched.
		if(purchasedAppVal == null) {
			MapIterator it = mStoreToUserDataBidiMap.mapIterator();
			while (it.hasNext()) {
				it.next();
				String currUserDataKey = (String) it.getValue();
				String purchasedItemVal = getUserPreferences(currUserDataKey);
				if(purchasedItemVal == null) setUserPreferences(currUserDataKey, PURCHASED_ITEM_NO_STR);
			}
			
			saveUserPreferences();
		}
	}
	
	protected void onItemPurchased(String storeItemId) {
		setItemsState(storeItemId, PURCHASED_ITEM_YES_STR, PURCHASED_ITEM_YES_FLOAT, PURCHASED_ITEM_YES_STR, false);
	}

	protected void onItemPurchaseRefund(String storeItemId) {
		setItemsState(storeItemId, PURCHASED_ITEM_NO_STR, PURCHASED_ITEM_NO_FLOAT, PURCHASED_ITEM_NO_STR, true);
	}
		
	/**
	 * valueStr and valueFlt are the new flag in both forms, compareAdsVal is the remove-ads value
	 * that triggers an ad change, and activateAds is passed to applyAds.
	 */
	protected void setItemsState(String storeItemId, String valueStr, float valueFlt, String compareAdsVal, boolean activateAds) {
		// E.g. a callback id containing "purchased" resolves to mSku, the product last requested,
		// instead of its own text.
		String s = storeItemId.contains("purchased") || storeItemId.contains("refunded") || storeItemId.contains("canceled") ? mSku : storeItemId;
		String userDataId = (String) mStoreToUserDataBidiMap.get(s);
		if(userDataId != null) {
			String origRemoveAds = getUserPreferences(IN_APP_PRODUCT_REMOVE_ADS);
			ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
			// A full-version purchase or refund sets every mapped key, itself included, in both
			// storage and native code.
			if(userDataId.contains(IN_APP_PRODUCT_FULL_VERSION)) {
				MapIterator it = mStoreToUserDataBidiMap.mapIterator();
				while (it.hasNext()) {
					it.next();
					String currUserDataKey = (String) it.getValue();
					setUserPreferences(currUserDataKey, valueStr);
					actionUtilsWrapperJni.setVar(currUserDataKey, valueFlt);
				}
			} else {
				String fullVersionState = getUserPreferences(IN_APP_PRODUCT_FULL_VERSION);
				// A single product changes only while the full version is not owned, where a
				// missing value or one containing "0" means not owned.
				if(fullVersionState == null || fullVersionState.contains(PURCHASED_ITEM_NO_STR)) {
					setUserPreferences(userDataId, valueStr);
					actionUtilsWrapperJni.setVar(userDataId, valueFlt);
				}
			}
			
			saveUserPreferences();
			// Choose the native callback: a value containing "1" reports completion, anything else
			// reports a refund.
			if(valueStr.contains(PURCHASED_ITEM_YES_STR))
				actionUtilsWrapperJni.inAppPurchaseComplete();
			else
				actionUtilsWrapperJni.inAppPurchaseRefund();
			
			String removeAds = getUserPreferences(IN_APP_PRODUCT_REMOVE_ADS);
			// Ads switch when the flag is missing or contains compareAdsVal; a purchase with "1"
			// calls applyAds(false) and a refund with "0" calls applyAds(true).
			if(removeAds == null || (removeAds.contains(compareAdsVal) && (origRemoveAds != null || !removeAds.equals(origRemoveAds)))) mMainActivity.applyAds(activateAds);
		}
	}
		
	// In app
	protected void initUserData() {
		// Falls back to the root injector when field injection has not filled the service.
		if(userDataService == null) userDataService = DI.getRootInjector().getInstance(UserDataService.class);
	}
	
	protected void prepareProductKeys() {
		// Builds the map only when it is empty; since it is static, later instances reuse it.
		if(mStoreToUserDataBidiMap.isEmpty()) {
			Vector<String> itemIdVec = null;
			RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
			if(repositoryService != null) {
				String plistPath = repositoryService.resolveFilename("MKStoreKitConfigs.plist");
				if(plistPath != null) {
					String xml = XmlService.getStringFromPlist(plistPath);
					if(xml != null) itemIdVec = XmlService.getInAppItemsIDs(xml);
				}
			}
			
			if(itemIdVec != null) {
				int itemsCnt = itemIdVec.size();
				for(int i = 0; i < itemsCnt; i++) {
					// Each plist id gets a leading underscore, so it can be appended to the
					// package name.
					itemIdVec.set(i, "_" + itemIdVec.get(i));
				}
				// With a single product, "removeads" fills the second slot, so index 1 still
				// exists for the remove-ads key.
				if(1 == itemsCnt) {
					itemIdVec.add("removeads");
					itemsCnt++;
				}
				
				String s = IN_APP_PRODUCT_PREFIX;
				
				ApplicationService applicationService = DI.getRootInjector().getInstance(ApplicationService.class);
				String bundleId = applicationService.getContext().getPackageName();

				// E.g. package "com.example.app" with items ["full_version"] becomes
				// ["_full_version","removeads"], mapping "com.example.app_full_version" to
				// inAppProductFullVersion and "com.example.appremoveads" to inAppProductRemoveAds.
				// Any item from index 2 on maps to its prefixed key.
				for(int i = 0; i < itemsCnt; i++) {
					String storeId = bundleId + itemIdVec.get(i);
					String userDataId = IN_APP_PRODUCT_PREFIX + itemIdVec.get(i);
					if(i == 0) userDataId = IN_APP_PRODUCT_FULL_VERSION;
					else if(1 == i) userDataId = IN_APP_PRODUCT_REMOVE_ADS;
					mStoreToUserDataBidiMap.put(storeId, userDataId);
					mStorePricesMap.put(storeId, "Buy");				
				}
						
				updateParams();
			} else {
				// The map stays empty here, so a later call tries the plist again.
				System.out.println("in app purchase: error parsing MKStoreKitConfigs.plist");
			}
		}
	}
	
	
	// Analytics
	protected void logAnalyticsForPurchase(String productName, String msg) {
		if(productName == null) {
			productName = "";
		}
		
		String eventName = AnalyticsService.FLURRY_EVENT_INAPP_PURCHASE_PREFIX + ": " + productName;
		// Fetched from the root injector on each call, replacing the injected field.
		analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);
		analyticsService.logEventWithParam(eventName, AnalyticsService.FLURRY_PARAM_INAPP_ACTION, msg, false);
		analyticsService.logEventWithParam(AnalyticsService.FLURRY_EVENT_TOTAL_INAPP_PURCHASE, AnalyticsService.FLURRY_PARAM_INAPP_ACTION, msg, false);
	}

	// Purchase
	String no_internet_title = "Internet Connection Not Found";
	String no_internet_message = "Please connect to the internet to complete your purchase";
	
	String billing_not_supported_title = "Can't make purchases";
	String billing_not_supported_message = "The billing service is not available at this time. You can continue to use this app but you won't be able to make purchases.";
	
	String restoring_transactions = "Restoring Transactions";
	
	String help_url = "http://support.google.com/googleplay/bin/answer.py?hl=lang&answer=1050566&dl=region";
	
	public void purchase(String inGameLocation, String productId) {
		mInGameLocation = inGameLocation;
		
		S3Service s3Service = DI.getRootInjector().getInstance(S3Service.class);
		if(!s3Service.hasNetwork()) {
			Cocos2dxActivity.showMessageBox(no_internet_title, no_internet_message);	
			logAnalyticsForPurchase(productId, AnalyticsService.FLURRY_VALUE_CANCELED_NO_INTERNET);
		} else if (!mIsBillingSupported){
			Cocos2dxActivity.showInfoMessage(billing_not_supported_title, billing_not_supported_message, help_url);
			logAnalyticsForPurchase(productId, AnalyticsService.FLURRY_VALUE_BILLING_NOT_SUPPORTED);
		} else {
			// productId is a user-data key; getKey turns it back into the store id, which is null
			// for a key not in the map.
			mSku = (String)mStoreToUserDataBidiMap.getKey(productId);
			mMainActivity.purchase();
		}
	}
	
	public void purchaseImpl() {

	}

	public boolean isPurchased(String productId)
	{
		// Returns false until init has set the activity.
		if(mMainActivity!=null){
			return mMainActivity.isPurchasedImpl(productId);
		}
		return false;		
	}
	
	public boolean isPurchasedImpl(String productId)	{
		String purchasedVal = getUserPreferences(productId);
		// Any stored value other than "0" counts as purchased.
		return ((purchasedVal == null) || (PURCHASED_ITEM_NO_STR.equals(purchasedVal))) ? false : true;
	}
	
	// Update params
	public void updateParams() {
		ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
		
		MapIterator it = mStoreToUserDataBidiMap.mapIterator();
		while (it.hasNext()) {
			it.next();
			String currUserDataKey = (String) it.getValue();
			String keyValue = getUserPreferences(currUserDataKey);
			// A missing value or one containing "0" is sent as 0.0, and anything else is sent as
			// 1.0.
			if(keyValue == null || keyValue.contains(PURCHASED_ITEM_NO_STR)) {
				actionUtilsWrapperJni.setVar(currUserDataKey, PURCHASED_ITEM_NO_FLOAT);
			} else {
				actionUtilsWrapperJni.setVar(currUserDataKey, PURCHASED_ITEM_YES_FLOAT);
			}
		}
	}	
	
	// Get product price
	public String getProductPriceAndCurrencyString(String productID) {	
		// Takes a user-data key and returns the price entry for its store id, or null when the key
		// is unknown.
		String storeId = (String)mStoreToUserDataBidiMap.getKey(productID);
		String price = (String)mStorePricesMap.get(storeId);
		return price;
	}

	// Helpers
	protected void logMessage(String message)  {
		if(Cocos2dxActivity.LOG_ENABLE) System.out.println(message);
	}

	// Virtual
	protected void registerObservers()  {
		
	}
	
	public void stop()  {
	}
	
	public void activityResumes() {
	}
	
	/**
	 * Returns false, meaning the result was not handled here.
	 */
	public boolean activityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	public void destroy() {
		
	}
}
