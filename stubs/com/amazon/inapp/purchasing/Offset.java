/*
 * Part of the stand-in for Amazon's In-App Purchasing SDK (v1), a billing service that is not
 * rebuilt; PurchasingManager says how it answers.
 */
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset("0");

	private final String value;

	private Offset(String value) {
		this.value = value;
	}

	public static Offset fromString(String value) {
		return new Offset(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
