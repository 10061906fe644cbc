/*
 * Stand-in for Amazon's In-App Purchasing SDK (v1), a billing service that is not rebuilt. Like the
 * SDK it answers each request later, on the main looper, with one local user. Its catalog, payments
 * and revocations are set only by a test's own calls (addToCatalog, pay, revoke): by default the
 * catalog is empty and nothing is paid, so no purchase succeeds.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The offset is ignored: every owned receipt and every revoked SKU comes back each time, with
 * isMore false. The SDK instead returns only the changes after that offset.
 */
public class PurchasingManager {
	static final String USER_ID = "local-user";
	private static BasePurchasingObserver observer;
	private static final Map<String, Item> catalog = new HashMap<String, Item>();
	private static final Set<String> paid = new HashSet<String>();
	private static final Set<String> owned = new HashSet<String>();
	private static final Set<String> revoked = new HashSet<String>();
	private static int requests = 0;
	private static int changes = 0;

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		answer(new Runnable() {
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = nextRequestId();
		answer(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
						GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
			}
		});
		return requestId;
	}

	public static synchronized String initiateItemDataRequest(Set<String> skus) {
		final Map<String, Item> items = new HashMap<String, Item>();
		final Set<String> unavailable = new HashSet<String>();
		for (String sku : skus) {
			if (catalog.containsKey(sku)) {
				items.put(sku, catalog.get(sku));
			} else {
				unavailable.add(sku);
			}
		}
		final String requestId = nextRequestId();
		answer(new Runnable() {
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(requestId, unavailable.isEmpty()
						? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
						: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, items, unavailable));
			}
		});
		return requestId;
	}

	public static synchronized String initiatePurchaseRequest(String sku) {
		PurchaseResponse.PurchaseRequestStatus status;
		Receipt receipt = null;
		if (!catalog.containsKey(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		} else if (owned.contains(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		} else if (paid.remove(sku)) {
			owned.add(sku);
			revoked.remove(sku);
			changes++;
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			receipt = new Receipt(sku, catalog.get(sku).getItemType());
		} else {
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		}
		final PurchaseResponse response = new PurchaseResponse(nextRequestId(), status, USER_ID, receipt);
		answer(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(response);
			}
		});
		return response.getRequestId();
	}

	public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
		Set<Receipt> receipts = new HashSet<Receipt>();
		for (String sku : owned) {
			receipts.add(new Receipt(sku, catalog.get(sku).getItemType()));
		}
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(nextRequestId(),
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, USER_ID, receipts,
				new HashSet<String>(revoked), Offset.fromString(String.valueOf(changes)), false);
		answer(new Runnable() {
			public void run() {
				observer.onPurchaseUpdatesResponse(response);
			}
		});
		return response.getRequestId();
	}

	/** A test's own call: the store sells this item. */
	public static synchronized void addToCatalog(Item item) {
		catalog.put(item.getSku(), item);
	}

	/** A test's own call: the user has paid for the next purchase of this SKU. */
	public static synchronized void pay(String sku) {
		paid.add(sku);
	}

	/** A test's own call: the user's entitlement to this SKU is taken back. */
	public static synchronized void revoke(String sku) {
		owned.remove(sku);
		revoked.add(sku);
		changes++;
	}

	/** A test's own call: an empty catalog, nothing paid or owned. */
	public static synchronized void reset() {
		catalog.clear();
		paid.clear();
		owned.clear();
		revoked.clear();
		changes = 0;
	}

	private static synchronized String nextRequestId() {
		return String.valueOf(++requests);
	}

	private static void answer(Runnable response) {
		new Handler(Looper.getMainLooper()).post(response);
	}
}
