/*
 * Robolectric tests that drive the Amazon in-app purchase service against PurchasingManager's fake
 * store, which sells, charges and revokes only what a test sets up. Each purchase goes through
 * purchase() and then settle(), because the store posts its answer to the main looper. Results are
 * checked through isPurchased, the activity's ad switch, and lines printed by the analytics and
 * native stubs. Only output after a mark taken before the step is searched, so earlier lines don't
 * count.
 */
package com.privotec.mobile.services.billing;

import static com.privotec.mobile.services.billing.InAppPurchaseServiceBase.IN_APP_PRODUCT_FULL_VERSION;
import static com.privotec.mobile.services.billing.InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.privotec.dogsdressup.AppTest;
import com.privotec.mobile.services.billing.amazon.AmazonInAppPurchaseService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class InAppPurchaseTest extends AppTest {
	/**
	 * Store SKUs: the FlurryAgent lines checked below name these, while purchase() and isPurchased
	 * take the app's product ids.
	 */
	private static final String FULL_VERSION_SKU = "com.privotec.dogsdressup_full_version";
	private static final String REMOVE_ADS_SKU = "com.privotec.dogsdressupremoveads";
	private AmazonInAppPurchaseService billing;

	@Before
	public void billing() {
		billing = service(AmazonInAppPurchaseService.class);
	}

	private void sell(String sku) {
		// Every item is ENTITLED and priced "$2.99", and the price test reads that string back; a
		// SKU never passed here gets INVALID_SKU from the store.
		PurchasingManager.addToCatalog(new Item(sku, Item.ItemType.ENTITLED, "$2.99", sku, "one product"));
	}

	private void buy(String productId) {
		billing.purchase("shop", productId);
		settle();
	}

	private void buyPaid(String sku, String productId) {
		sell(sku);
		// pay covers only the next purchase, because the store removes the SKU from its paid set
		// when it sells it.
		PurchasingManager.pay(sku);
		buy(productId);
	}

	private void resume() {
		controller.pause().resume();
		settle();
	}

	private String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void aPaidFullVersionUnlocksEveryProductAndRemovesAds() {
		int from = outputSize();
		buyPaid(FULL_VERSION_SKU, IN_APP_PRODUCT_FULL_VERSION);

		assertTrue(billing.isPurchased(IN_APP_PRODUCT_FULL_VERSION));
		// The full version also counts as remove-ads, though only the full-version SKU was sold
		// and paid.
		assertTrue(billing.isPurchased(IN_APP_PRODUCT_REMOVE_ADS));
		assertFalse(activity.isAdsShown());
		assertTrue(outputSince(from).contains("ActionUtilsWrapperJni: inAppPurchaseComplete"));
		assertTrue(outputSince(from).contains("FlurryAgent: In-App Purchase: " + FULL_VERSION_SKU + " {action=completed - purchased}"));

		// A second buy of an owned SKU gets ALREADY_ENTITLED rather than a new charge, and the
		// product stays purchased.
		buy(IN_APP_PRODUCT_FULL_VERSION);
		assertTrue(outputSince(from).contains("{action=completed - already entitled}"));
		assertTrue(billing.isPurchased(IN_APP_PRODUCT_FULL_VERSION));
	}

	@Test
	public void theRemoveAdsProductRemovesOnlyAds() {
		buyPaid(REMOVE_ADS_SKU, IN_APP_PRODUCT_REMOVE_ADS);

		assertTrue(billing.isPurchased(IN_APP_PRODUCT_REMOVE_ADS));
		assertFalse(billing.isPurchased(IN_APP_PRODUCT_FULL_VERSION));
		assertFalse(activity.isAdsShown());
	}

	@Test
	public void anUnpaidPurchaseFailsAndAProductTheStoreLacksIsInvalid() {
		// The SKU is in the catalog but unpaid, so the store answers FAILED; the remove-ads SKU is
		// never added, so its buy below gets INVALID_SKU and an error dialog.
		sell(FULL_VERSION_SKU);
		int from = outputSize();
		buy(IN_APP_PRODUCT_FULL_VERSION);
		assertFalse(billing.isPurchased(IN_APP_PRODUCT_FULL_VERSION));
		assertTrue(activity.isAdsShown());
		assertTrue(outputSince(from).contains("{action=failed}"));

		buy(IN_APP_PRODUCT_REMOVE_ADS);
		assertFalse(billing.isPurchased(IN_APP_PRODUCT_REMOVE_ADS));
		assertEquals("INVALID Product ID", latestDialogTitle());
		assertTrue(outputSince(from).contains("{action=invalid sku}"));
	}

	@Test
	public void withoutNetworkOrBillingAPurchaseIsRefusedWithAMessage() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be put back for the second half of the test.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		int from = outputSize();
		buy(IN_APP_PRODUCT_FULL_VERSION);
		assertEquals("Internet Connection Not Found", latestDialogTitle());
		assertTrue(outputSince(from).contains("{action=canceled - no internet}"));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// A static field, so it is not tied to this test object; with the network back, this flag
		// alone makes the service refuse.
		InAppPurchaseServiceBase.mIsBillingSupported = false;
		buy(IN_APP_PRODUCT_FULL_VERSION);
		assertEquals("Can't make purchases", latestDialogTitle());
		assertTrue(outputSince(from).contains("{action=billing not supported}"));
		assertFalse(billing.isPurchased(IN_APP_PRODUCT_FULL_VERSION));
	}

	@Test
	public void aResumeRestoresEntitledProductsAndRefundsRevokedOnes() {
		buyPaid(FULL_VERSION_SKU, IN_APP_PRODUCT_FULL_VERSION);
		// The preferences file is named after the store's user id; clearing it drops the local
		// record of the purchase, which the resume must rebuild from the store's owned receipts.
		RuntimeEnvironment.getApplication().getSharedPreferences("local-user", Context.MODE_PRIVATE).edit().clear().commit();
		assertFalse(billing.isPurchased(IN_APP_PRODUCT_FULL_VERSION));
		resume();
		assertTrue(billing.isPurchased(IN_APP_PRODUCT_FULL_VERSION));

		// The SKU leaves the owned set and is listed as revoked in the next purchase-updates
		// answer; the resume must turn that into a refund that brings ads back.
		PurchasingManager.revoke(FULL_VERSION_SKU);
		int from = outputSize();
		resume();
		assertFalse(billing.isPurchased(IN_APP_PRODUCT_FULL_VERSION));
		assertFalse(billing.isPurchased(IN_APP_PRODUCT_REMOVE_ADS));
		assertTrue(activity.isAdsShown());
		assertTrue(outputSince(from).contains("ActionUtilsWrapperJni: inAppPurchaseRefund"));
	}

	@Test
	public void aBuyAllStartUnlocksEveryProduct() {
		// No catalog or payment is set up here, so start(true) alone must grant every product and
		// turn ads off.
		billing.mStarted = false;
		billing.start(true);
		assertTrue(billing.isPurchased(IN_APP_PRODUCT_FULL_VERSION));
		assertTrue(billing.isPurchased(IN_APP_PRODUCT_REMOVE_ADS));
		assertFalse(billing.isAdsActive());
	}

	@Test
	public void theStoreCatalogGivesThePrice() {
		sell(FULL_VERSION_SKU);
		// The item is added only after the service started, so the resume is what lets the service
		// read the price from the catalog.
		resume();
		assertEquals("$2.99", billing.getProductPriceAndCurrencyString(IN_APP_PRODUCT_FULL_VERSION));
	}
}
