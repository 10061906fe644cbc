/*
 * Checks the state the app reaches after AppTest has launched DogsDressUp over the stub bucket:
 * the merged remote configuration, billing and ads. The values are printed before any assertion,
 * so a failing run still shows what was reached.
 */
package com.privotec.dogsdressup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.services.billing.amazon.AmazonInAppPurchaseService;

import org.junit.Test;

/**
 * The app's start in its host: DogsDressUp launched by Robolectric over the start's bucket
 * (stubs/bucket). It prints what the app reached.
 */
public class DogsDressUpStartTest extends AppTest {

	@Test
	public void startsAndMergesTheRemoteConfiguration() {
		ConfigurationService configuration = service(ConfigurationService.class);
		AmazonInAppPurchaseService billing = service(AmazonInAppPurchaseService.class);
		String fullVersion = InAppPurchaseServiceBase.IN_APP_PRODUCT_FULL_VERSION;
		String removeAds = InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS;
		System.out.println("store: " + configuration.get("store") + ", bucket: " + configuration.getS3BucketName());
		System.out.println("orientation (global remote file): " + configuration.getOrientation());
		System.out.println("root artifact (specific remote file): " + configuration.getRootArtifactFQN());
		System.out.println("promotion: " + configuration.get("promotion") + ", store link: " + configuration.getApplicationLink());
		System.out.println(fullVersion + ": " + billing.getProductPriceAndCurrencyString(fullVersion) + ", purchased: " + billing.isPurchased(fullVersion));
		System.out.println(removeAds + ": " + billing.getProductPriceAndCurrencyString(removeAds) + ", purchased: " + billing.isPurchased(removeAds));
		System.out.println("ads shown: " + activity.isAdsShown());

		// Orientation comes from the global remote file and the root artifact from the specific
		// one, as the printed labels say, so both assertions show that both files were merged.
		assertEquals("portrait", configuration.getOrientation());
		assertEquals("com.privotec:dogsdressup:1.1", configuration.getRootArtifactFQN());
		assertEquals("spring-sale", configuration.get("promotion"));
		assertEquals("local-appsflyer-key", configuration.get("appsFlyerKey"));
		// Searched in the whole output since setup, because the message is printed during launch.
		assertTrue(outputSince(0).contains("Cocos2dxActivity: message 13"));
		assertTrue(billing.isStarted());
		// After PurchasingManager.reset() in AppTest, billing has started but the full version is
		// not owned, and ads are shown.
		assertFalse(billing.isPurchased(fullVersion));
		assertTrue(activity.isAdsShown());
	}
}
