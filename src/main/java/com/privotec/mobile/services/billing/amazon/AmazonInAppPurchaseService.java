/*
 * Connects the base in-app purchase service to the Amazon PurchasingManager SDK through one nested
 * observer whose callbacks each hand their response to an AsyncTask. Once the SDK reports itself
 * available, a user ID request starts a chain: the user ID is stored, prices are requested for
 * every SKU keyed in mStorePricesMap, and past receipts are replayed from the offset saved for
 * that user. Purchase responses grant the item and log analytics. Preferences are kept in a
 * SharedPreferences file named by the current user ID, so that ID must be set before any
 * preference is read or written.
 */
package com.privotec.mobile.services.billing.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.google.inject.Singleton;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class AmazonInAppPurchaseService extends InAppPurchaseServiceBase {
	/**
	 * Static, so it is shared by all instances, and each call to registerObservers or
	 * activityStart replaces it with a new observer.
	 */
	private static AmazonPurchaseObserver mPurchaseObserver = null;
	
	/**
	 * Null until a successful user ID response or a purchase response sets it; it also serves as
	 * the preferences file name.
	 */
	private String currentUser = null;
	
	@Override
	protected void registerObservers() {
		mPurchaseObserver = new AmazonPurchaseObserver(mMainActivity.getApplicationContext());
        PurchasingManager.registerObserver(mPurchaseObserver);
	}
	
	
	@Override
	public void purchaseImpl() {
		try {
			String productId = mSku;
			// The result arrives later through onPurchaseResponse. An exception here is only
			// printed, so no failure reaches the purchase flow.
			PurchasingManager.initiatePurchaseRequest(productId);
		} catch (Exception e) {
			System.out.println("in app purchase: purchaseImpl() Exception");
		}
	}
	
	
	/**
	 * Registers like registerObservers, but with a caller-supplied context instead of the main
	 * activity's application context.
	 */
	public void activityStart(Context appContext) {
		mPurchaseObserver = new AmazonPurchaseObserver(appContext);
		PurchasingManager.registerObserver(mPurchaseObserver);		
	}

	
	@Override
	public void activityResumes() {
		// Requesting the user ID on every resume lets a change of device user pass through
		// GetUserIdAsyncTask, which reloads prices and receipts.
		PurchasingManager.initiateGetUserIdRequest();
	}
	
	
	String getCurrentUser(){
	    return currentUser;
	}
	
	void setCurrentUser(String currentUser){
	    this.currentUser = currentUser;
	}
	
	
	private SharedPreferences getSharedPreferencesForCurrentUser(){
        // The file name is the current user ID, so each user has separate keys and a separate
        // saved offset; mode 0 is private mode.
        SharedPreferences settings = mMainActivity.getSharedPreferences(getCurrentUser(), 0);
        return settings;
    }
    
    
    private SharedPreferences.Editor getSharedPreferencesEditor(){
        return getSharedPreferencesForCurrentUser().edit();
    }

    
	@Override
	protected void setUserPreferences(String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putString(key, value);
		// commit writes synchronously, which is why saveUserPreferences has nothing left to do.
		editor.commit();
	}
    
	
	@Override
	protected String getUserPreferences(String key) {
		// Returns null when the key has never been stored for this user.
		return getSharedPreferencesForCurrentUser().getString(key, null);
	}

	
	@Override
	protected void saveUserPreferences() {
		//amazon saves directly to preferences
	}
		
    private class AmazonPurchaseObserver extends BasePurchasingObserver {

        /**
         * Preference key holding the last purchase-updates offset, so a restore resumes where the
         * previous one stopped instead of starting again.
         */
        private static final String OFFSET = "offset";
                
        public AmazonPurchaseObserver(Context appContext) {
            super(appContext);
        }
        
        @Override
		public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        	if(Cocos2dxActivity.LOG_ENABLE) {
        		System.out.println("onGetUserIdResponse recieved: Response -" + getUserIdResponse);
        		System.out.println("RequestId:" + getUserIdResponse.getRequestId());
        		System.out.println("IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
        	}
            // AsyncTask runs the status handling on a background thread and then calls
            // onPostExecute on the main thread.
            new GetUserIdAsyncTask().execute(getUserIdResponse);
        }

        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        	if(Cocos2dxActivity.LOG_ENABLE) {
        		System.out.println("onItemDataResponse recieved");
        		System.out.println("ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
        		System.out.println("ItemDataRequestId" + itemDataResponse.getRequestId());
        	}
            new ItemDataAsyncTask().execute(itemDataResponse);
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        	if(Cocos2dxActivity.LOG_ENABLE) {
        		System.out.println("onPurchaseResponse recieved");
        		System.out.println( "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
        	}
            new PurchaseAsyncTask().execute(purchaseResponse);
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        	if(Cocos2dxActivity.LOG_ENABLE) {
        		System.out.println("onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
        		System.out.println("PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
        		System.out.println("RequestID:" + purchaseUpdatesResponse.getRequestId());
        	}
            new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
        }

        @Override
        public void onSdkAvailable(boolean isSandboxMode) {
        	if(Cocos2dxActivity.LOG_ENABLE) {
        		System.out.println("isSandboxMode: " + isSandboxMode);
        	}
        	// Starts the user ID, item data and purchase updates chain handled by the tasks below.
        	PurchasingManager.initiateGetUserIdRequest();
        	mIsBillingSupported = true;
       
        	// Called after billing has been marked as supported, so the restore step sees billing
        	// as available.
        	restoreDatabase();
        }
        
        
        private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

			@Override
			protected Boolean doInBackground(GetUserIdResponse... params) {
				GetUserIdResponse getUserIdResponse = params[0]; 

	            // Only a successful status sets the user and continues the chain. A failure leaves
	            // currentUser unchanged and returns false, so onPostExecute does nothing.
	            if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {

	                String userId = getUserIdResponse.getUserId();
	                AmazonInAppPurchaseService.this.setCurrentUser(userId);
	                
	                // Only the keys of mStorePricesMap are used as the SKU set; ItemDataAsyncTask
	                // later writes the store prices into the values.
	                Set<String> productSet = new HashSet<String>();
	                for (Map.Entry<String, String> entry : mStorePricesMap.entrySet()) {
	                    String key = entry.getKey();
	                    productSet.add(key);
	                }

	                PurchasingManager.initiateItemDataRequest(productSet);
	                return true;

	            } else {
	                System.out.println("onGetUserIdResponse: Unable to get user ID.");
	                return false;
	            }
			}
			
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				// Purchase updates are requested only after a successful user ID response, because
				// the offset is read from that user's file.
				if (result == true) {
					updateParams();
					
					Context context = mMainActivity.getApplicationContext();
		            SharedPreferences sharedPreferences = context.getSharedPreferences(AmazonInAppPurchaseService.this.getCurrentUser(), 0);
		            
		            // With no saved offset, the request falls back to Offset.BEGINNING, so a
		            // user's first run replays all of their receipts.
		            Offset currentOffset = Offset.fromString(sharedPreferences.getString(OFFSET, Offset.BEGINNING.toString()));
		            
		            PurchasingManager.initiatePurchaseUpdatesRequest(currentOffset);
				}
			
			}
            
        }
        
        private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {
            
			@Override
			protected Void doInBackground(ItemDataResponse... params) {
				ItemDataResponse itemDataResponse = params[0];
				
                // FAILED and any unlisted status return without touching prices.
                // SUCCESSFUL_WITH_UNAVAILABLE_SKUS still stores prices for the SKUs that did come
                // back.
                switch (itemDataResponse.getItemDataRequestStatus()) {
                    case SUCCESSFUL:
                        break;
                    case FAILED:
                    	System.out.println("ItemDataResponse - fail");
                        return null;
                    case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    	if(Cocos2dxActivity.LOG_ENABLE) {
	                        for (String s : itemDataResponse.getUnavailableSkus()) {
	                        	System.out.println("Unavailable SKU:" + s);
	                        }
                    	}
                        break;
                    default:
                        return null;
                }

                Map<String, Item> items = itemDataResponse.getItemData();
                for (String key : items.keySet()) {
                    Item i = items.get(key);
                    if(Cocos2dxActivity.LOG_ENABLE) {
                    	System.out.println(String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", i.getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));
                    }
                    
                    // Keyed by the SKU the store returns; the price string from the store replaces
                    // any earlier value.
                    mStorePricesMap.put(i.getSku(), i.getPrice());
                    
                }

                return null;
			}
        	
        }
        
        private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        	
			@Override
			protected Boolean doInBackground(PurchaseResponse... params) {
				PurchaseResponse purchaseResponse = params[0];

	            String userId = AmazonInAppPurchaseService.this.getCurrentUser();
	            // When the purchase belongs to a different user than the stored one, the code
	            // switches users and replays that user's receipts from their own saved offset.
	            if (!purchaseResponse.getUserId().equals(userId)) {
	            	AmazonInAppPurchaseService.this.setCurrentUser(purchaseResponse.getUserId());
	                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(getSharedPreferencesForCurrentUser().getString(OFFSET, Offset.BEGINNING.toString())));
	            }  
	            
	            Receipt receipt = purchaseResponse.getReceipt();
	            // Stays empty when the response has no receipt.
	            String itemId = "";
	            if (receipt != null) {
	            	itemId = receipt.getSku();
	            }
	            
	            switch (purchaseResponse.getPurchaseRequestStatus()) {
	            case SUCCESSFUL:

	                // Only ENTITLED receipts grant the item and log analytics; other item types
	                // are only printed.
	                switch (receipt.getItemType()) {
		                case ENTITLED:
		                	AmazonInAppPurchaseService.this.onItemPurchased(itemId);
		                	logAnalyticsForPurchase(itemId, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
		                    break;
	                }

	                printReceipt(receipt);
	                return true;
	                
	            case FAILED:
	                //Unable to complete the purchase, but you don't need to retry the purchase.
	            	if(Cocos2dxActivity.LOG_ENABLE) {
	            		System.out.println("Failed purchase for request");
	            	}
	            	// The failure branches log mSku, the requested SKU, because itemId may still
	            	// be empty.
	            	logAnalyticsForPurchase(mSku, AnalyticsService.FLURRY_VALUE_PURCHASE_FAILED);
	                return false;
	                
	            case INVALID_SKU:
	                //You created a request with an invalid SKU.
	                //Developer should make a Purchase request again with a valid SKU.
	            	
	            	Cocos2dxActivity.showMessageBox("INVALID Product ID", mSku);
	            	logAnalyticsForPurchase(mSku, AnalyticsService.FLURRY_VALUE_PURCHASE_INVALID_SKU);
	                return false;

	            case ALREADY_ENTITLED:
	                //Already Purchased Item
	            	AmazonInAppPurchaseService.this.onItemPurchased(mSku);
	            	logAnalyticsForPurchase(mSku, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_ALREADY_ENTITLED);
	            	return true;
	                
	            default:
	            	return false;
	        }

			}
        	
        }
        

        private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
            
        	
			@Override
			protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
				PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
				
				// Taken before the user check, so the editor is bound to the current user's
				// preferences file.
				SharedPreferences.Editor editor = getSharedPreferencesEditor();
				
	            String userId = AmazonInAppPurchaseService.this.getCurrentUser();
	            // A response for a user other than the current one is dropped without saving an
	            // offset.
	            if(!purchaseUpdatesResponse.getUserId().equals(userId)) {
	            	return false;
	            }
	            
	            // Revoked SKUs are handled before the status is checked, so refunds apply even
	            // when the status is FAILED.
	            for (String sku : purchaseUpdatesResponse.getRevokedSkus()) {
	            	if(Cocos2dxActivity.LOG_ENABLE) {
	            		System.out.println("Revoked Sku " + sku);
	            	}
	            	onItemPurchaseRefund(sku);
	            }

	            switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
	                case SUCCESSFUL:
	                    for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
	                    	String sku = receipt.getSku(); 
	                        switch (receipt.getItemType()) {
		                        case ENTITLED:
		                        	if(Cocos2dxActivity.LOG_ENABLE) {
		                        		System.out.println("Restore ENTITLED" + sku);
		                        	}
		                        	AmazonInAppPurchaseService.this.onItemPurchased(sku);
		                        	//restore does not track analytics
		                            break;
	                        }
	                        printReceipt(receipt);
	                    }

	                    // The offset is saved before any follow-up request. Each page therefore
	                    // resumes from the latest stored point: a page with isMore true stores its
	                    // offset, requests the next page, and the observer handles that page in a
	                    // new task.
	                    Offset newOffset = purchaseUpdatesResponse.getOffset();
	                    editor.putString(OFFSET, newOffset.toString());
	                    editor.commit();
	                    if (purchaseUpdatesResponse.isMore()) {
	                    	if(Cocos2dxActivity.LOG_ENABLE) {
	                    	System.out.println("Initiating Another Purchase Updates with offset: " + newOffset.toString());
	                    	}
	                        PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
	                    }
	                    
	                    return true;

	                case FAILED:
	                	System.out.println("Restore Amazon In App Failed");
	                    return false;
	            }
	            // Statuses other than SUCCESSFUL also return false, so updateParams runs only
	            // after a successful page.
	            return false;
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				if (success == true) {
					updateParams();
				}
			}
            
        }
        
        
    }

    
	/**
	 * Logs the receipt's item type, SKU and subscription period only when LOG_ENABLE is on.
	 */
	private void printReceipt(Receipt receipt) {
		if(Cocos2dxActivity.LOG_ENABLE) {
			System.out.println(String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
		            receipt.getItemType(), receipt.getSku(), receipt.getSubscriptionPeriod()));
		}
	}
	

}
