/*
 * Stand-in for the game's native side, reached through JNI, which is not part of this project:
 * it prints each call that the in-app purchase service makes.
 */
package com.privotec.mobile.services;

public class ActionUtilsWrapperJni {
	public void setVar(String name, float value) {
		System.out.println("ActionUtilsWrapperJni: setVar " + name + " " + value);
	}

	public void inAppPurchaseComplete() {
		System.out.println("ActionUtilsWrapperJni: inAppPurchaseComplete");
	}

	public void inAppPurchaseRefund() {
		System.out.println("ActionUtilsWrapperJni: inAppPurchaseRefund");
	}
}
