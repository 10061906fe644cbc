/*
 * Hosts the game in a Cocos2dxActivity and wires it to the shared services. On create, it builds
 * the root injector, loads the configuration with this activity attached, then initialises and
 * starts the Amazon purchase service. Resume, purchase and purchase checks all go to that one
 * service instance.
 */
package com.privotec.dogsdressup;

import android.os.Bundle;

import com.privotec.mobile.services.ApplicationService;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.services.di.DI;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DogsDressUp extends Cocos2dxActivity {
	private AmazonInAppPurchaseService inAppPurchaseService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// createRootInjector must run before any getRootInjector call. The context has to be set
		// before the configuration service loads its files.
		DI.createRootInjector().getInstance(ApplicationService.class).setContext(getApplicationContext());
		ConfigurationService configurationService = DI.getRootInjector().getInstance(ConfigurationService.class);
		configurationService.setMainActivity(this);
		configurationService.loadExteranlConfigFiles();

		inAppPurchaseService = DI.getRootInjector().getInstance(AmazonInAppPurchaseService.class);
		inAppPurchaseService.init(this);
		inAppPurchaseService.start(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume is passed on to the purchase service as well.
		inAppPurchaseService.activityResumes();
	}

	@Override
	public void purchase() {
		inAppPurchaseService.purchaseImpl();
	}

	@Override
	public boolean isPurchasedImpl(String productId) {
		return inAppPurchaseService.isPurchasedImpl(productId);
	}
}
