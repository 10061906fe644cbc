/*
 * Part of the stand-in for Amazon's In-App Purchasing SDK (v1), a billing service that is not
 * rebuilt; PurchasingManager says how it answers.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

	private final String requestId;
	private final PurchaseRequestStatus status;
	private final String userId;
	private final Receipt receipt;

	PurchaseResponse(String requestId, PurchaseRequestStatus status, String userId, Receipt receipt) {
		this.requestId = requestId;
		this.status = status;
		this.userId = userId;
		this.receipt = receipt;
	}

	public String getRequestId() {
		return requestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
