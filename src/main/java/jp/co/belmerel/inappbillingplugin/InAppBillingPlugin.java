/*
 * Singleton bridge between Unity and the IabHelper billing utility. Unity sets the receiver
 * GameObject name and calls init to set up the helper, then queries inventory or details,
 * purchases and consumes. Each step answers asynchronously through UnitySendMessage with a JSON
 * string, or with an empty string when the helper is missing. The helper, logging flag, receiver
 * name and purchase cache are static and shared by all calls. Purchases found by inventory queries
 * or completed purchases go into the cache, consumeProduct looks them up there by SKU, and a
 * successful consume removes them.
 */
package jp.co.belmerel.inappbillingplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.belmerel.inappbillingplugin.util.IabHelper;
import jp.co.belmerel.inappbillingplugin.util.IabResult;
import jp.co.belmerel.inappbillingplugin.util.Inventory;
import jp.co.belmerel.inappbillingplugin.util.Purchase;
import jp.co.belmerel.inappbillingplugin.util.SkuDetails;

public class InAppBillingPlugin {
    /**
     * Created lazily by the first getInstance call, which is synchronized so two threads cannot
     * build two instances.
     */
    private static InAppBillingPlugin _instance;
    String mDebugTag = "InAppBillingPlugin";
    /**
     * Null means setup has not run or unbindService released the helper; every public operation
     * checks this first.
     */
    private static IabHelper helper = null;
    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase dialog
	/**
	 * SKUs from the last queryInventory, read by the listener when results arrive; a newer query
	 * overwrites them.
	 */
	private String[] strCheckInventorys;
	/**
	 * Same role as strCheckInventorys, for queryDetails.
	 */
	private String[] strCheckDetails;
    private static boolean bLogging = false;
    /**
     * Purchases this bridge knows are owned and not yet consumed here; init replaces the list with
     * an empty one.
     */
    private static List<Purchase> cachedPurchases = new ArrayList<Purchase>();
    /**
     * Name of the Unity GameObject that receives every callback message.
     */
    private static String strReceiver = "";
	/**
	 * Runs once through getInstance and resets the static helper and logging flag.
	 */
	public InAppBillingPlugin() {
		helper = null;
		bLogging = false;
	}
	public static synchronized InAppBillingPlugin getInstance() {
		if (_instance == null) {
			_instance = new InAppBillingPlugin();
		}
		return _instance;
	}
	public void init()
	{
		cachedPurchases = new ArrayList<Purchase>();
		// A helper left from an earlier init is kept, so setup and the billingSupported message
		// happen only once per helper.
		if( helper == null )
		{
	        // Create the helper, passing it our context and the public key to verify signatures with
	        helper = new IabHelper(UnityPlayer.currentActivity, "");
	
	        // Start setup. This is asynchronous and the specified listener
	        // will be called once setup completes.
	        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	                // Callback indicating setup has finished.
				@Override
	            public void onIabSetupFinished(IabResult result) {
	                logDebug("Setup finished.");
	                logDebug("call " + strReceiver + ".billingSupported(" + (result.isSuccess() ? "true" : "false") + ")");
	                // Unity receives the literal text "true" or "false".
	                UnityPlayer.UnitySendMessage( strReceiver, "billingSupported",
	                        result.isSuccess() ? "true" : "false" );
	                
	            }
	        });
		}
	}

	/**
	 * After dispose the helper is null, so later queries, purchases and consumes report failure
	 * until init runs again.
	 */
	public void unbindService(){
		if (helper != null) helper.dispose();
        helper = null;		
	}
    public void enableLogging( boolean isLogging )
    {
    	bLogging = isLogging;
    	// Without a helper only the flag is stored; logDebug still honours it.
    	if( helper != null )
    	{
    		helper.enableDebugLogging( bLogging );
    	}
    }
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            logDebug("Query inventory finished.");

            if (result.isFailure()) {
            	// Example failure payload: response 6 with message "Error" gives
            	// {"response":6,"message":"Error"}.
            	String strJsonRes = "{\"response\":" + result.getResponse() + ",\"message\":\"" + result.getMessage() + "\"}";
            	logDebug("call " + strReceiver + ".queryInventoryFailed(" + strJsonRes + ")");
            	UnityPlayer.UnitySendMessage( strReceiver, "queryInventoryFailed", strJsonRes );
                return;
            }
            String strJsonRes = "[";
            int nCount = 0;
            logDebug("Query inventory was successful.");
            // Walks the requested SKUs, not the whole inventory, so owned items that were not
            // asked for are neither reported nor cached. Each purchase found is appended to the
            // cache even if it is already there.
            for( int i = 0; i < strCheckInventorys.length; ++i )
            {
            	Purchase purchase = inventory.getPurchase( strCheckInventorys[i] );
            	if( purchase != null )
            	{
            		cachedPurchases.add(purchase);
            		nCount++;
            		// The regex turns every " in the purchase JSON into \" so it can nest as a
            		// string, and a comma precedes every entry after the first. Example: {"a":1}
            		// becomes {\"a\":1}, and with no owned SKUs the payload is [].
            		strJsonRes += (nCount>1?",":"") +
            			"{\"purchaseData\":\"" + purchase.getOriginalJson().replaceAll("\\\"","\\\\\"") +
            			"\",\"signature\":\"" +
            			purchase.getSignature() + "\"}";
            	}
            }
            strJsonRes += "]";
        	logDebug("call " + strReceiver + ".queryInventorySucceeded(" + strJsonRes + ")");
            UnityPlayer.UnitySendMessage( strReceiver, "queryInventorySucceeded", strJsonRes );
        }
    };
	public void queryInventory( final String[] skus ) {
        if (helper == null) {
        	logDebug("call " + strReceiver + ".queryInventoryFailed()");
        	UnityPlayer.UnitySendMessage( strReceiver, "queryInventoryFailed", "" );
        	return;
        }
        // Stored before the async call is posted, so the listener reads this request's SKUs.
        strCheckInventorys = skus;
        Activity activity = UnityPlayer.currentActivity;
        // The helper call is posted to the UI thread rather than run on the caller's thread.
        activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				helper.queryInventoryAsync(mGotInventoryListener);
			}
		});
    }
    // Listener that's called when we finish querying the details of the requested items
    IabHelper.QueryDetailsFinishedListener mGotDetailsListener = new IabHelper.QueryDetailsFinishedListener() {
        @Override
        public void onQueryDetailsFinished(IabResult result, Inventory inventory) {
            logDebug("Query details finished.");

            if (result.isFailure()) {
            	String strJsonRes = "{\"response\":" + result.getResponse() + ",\"message\":\"" + result.getMessage() + "\"}";
            	logDebug("call " + strReceiver + ".queryDetailsFailed(" + strJsonRes + ")");
            	UnityPlayer.UnitySendMessage( strReceiver, "queryDetailsFailed", strJsonRes );
                return;
            }
            // Built like the inventory payload, with one {"details":...} object for each requested
            // SKU the store returned.
            String strJsonRes = "[";
            int nCount = 0;
            logDebug("Query details was successful.");
            for( int i = 0; i < strCheckDetails.length; ++i )
            {
            	SkuDetails details = inventory.getSkuDetails(strCheckDetails[i]);
            	if( details != null )
            	{
            	    nCount++;
            		strJsonRes += (nCount>1?",":"") +
            			"{\"details\":\"" + details.getOriginalJson().replaceAll("\\\"","\\\\\"") +
            			"\"}";
            	}
            }
            strJsonRes += "]";
        	logDebug("call " + strReceiver + ".queryDetailsSucceeded(" + strJsonRes + ")");
            UnityPlayer.UnitySendMessage( strReceiver, "queryDetailsSucceeded", strJsonRes );
        }
    };
	public void queryDetails( final String[] skus ) {
        if (helper == null) {
        	logDebug("call " + strReceiver + ".queryDetailsFailed()");
        	UnityPlayer.UnitySendMessage( strReceiver, "queryDetailsFailed", "" );
        	return;
        }
        strCheckDetails = skus;
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
	            // Copies the array into a mutable list for the helper; the listener skips SKUs
	            // that have no details.
	            helper.queryDetailsAsync(new ArrayList<String>(Arrays.asList( skus )), mGotDetailsListener);
			}
		});
    }
	/**
	 * Only opens IABActivity with the SKU and payload as extras; with no helper it fails at once
	 * with an empty payload.
	 */
	public void purchaseProduct( String sku, String developerPayload)
	{
        if (helper == null) {
        	logDebug("call " + strReceiver + ".purchaseFailed()");
        	UnityPlayer.UnitySendMessage( strReceiver, "purchaseFailed", "" );
        } else {
	   		Intent intent = new Intent( UnityPlayer.currentActivity, IABActivity.class );
	   		intent.putExtra( "sku", sku );
	   		intent.putExtra( "developerPayload", developerPayload );
	   		UnityPlayer.currentActivity.startActivity( intent );
		}
	}
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("Purchase finished: " + result + ", purchase: " + purchase);

            // The failure payload uses the same {"response":...,"message":...} shape as the
            // queries.
            if (result.isFailure()) {
            	String strJsonRes = "{\"response\":" + result.getResponse() + ",\"message\":\"" + result.getMessage() + "\"}";
            	logDebug("call " + "IABReceiver" + ".purchaseFailed(" + strJsonRes + ")");
            	UnityPlayer.UnitySendMessage( getReceiver(), "purchaseFailed", strJsonRes );
                return;
            }
            logDebug("Purchase successful.");
            // Cached before reporting, so consumeProduct can find this purchase by SKU.
            addPurchaseCache( purchase );
        	String strJsonRes = "{\"purchaseData\":\"" + purchase.getOriginalJson().replaceAll("\\\"","\\\\\"") +
        	"\",\"signature\":\"" +purchase.getSignature() + "\"}";
        	logDebug("call " + "IABReceiver" + ".purchaseSucceeded(" + strJsonRes + ")");
        	UnityPlayer.UnitySendMessage( getReceiver(), "purchaseSucceeded", strJsonRes );
        }
    };
    public void consumeProduct( String sku )
    {
        if (helper != null) {
        	Purchase purchase = null;
        	// Takes the first cached purchase whose SKU matches; for example, with cache [gem,
        	// coin], "coin" picks the second entry. If nothing matches, failure is reported with
        	// an empty payload.
        	for(int i=0;i<cachedPurchases.size();i++) {
        		Purchase p = cachedPurchases.get(i);
        		if(p!=null&&p.getSku().equals(sku)) {
        			purchase = p;
        			break;
        		}
        	}
        	if(purchase==null) {
                logDebug("call " + strReceiver + ".consumePurchaseFailed()");
        		UnityPlayer.UnitySendMessage( strReceiver, "consumePurchaseFailed", "" );
        		return;
        	}
        	// Final copy so the Runnable can capture it.
        	final Purchase tmpPurchase = purchase;
        	Activity activity = UnityPlayer.currentActivity;
        	activity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
		            helper.consumeAsync(tmpPurchase, mConsumeFinishedListener);
				}
			});
        }
        else
        {
            logDebug("call " + strReceiver + ".consumePurchaseFailed()");
        	UnityPlayer.UnitySendMessage( strReceiver, "consumePurchaseFailed", "" );
        }
    }
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
            	// Only a successful consume removes the purchase from the cache; on failure it
            	// stays and can be consumed again.
            	removePurchaseCache( purchase );
            	String strJsonRes = "{\"purchaseData\":\"" + purchase.getOriginalJson().replaceAll("\\\"","\\\\\"") +
            	"\",\"signature\":\"" +purchase.getSignature() + "\"}";
            	logDebug("call " + strReceiver + ".consumePurchaseSucceeded(" + strJsonRes + ")");
            	UnityPlayer.UnitySendMessage( strReceiver, "consumePurchaseSucceeded", strJsonRes );
            }
            else {
            	String strJsonRes = "{\"response\":" + result.getResponse() + ",\"message\":\"" + result.getMessage() + "\"}";
            	logDebug("call " + strReceiver + ".consumePurchaseFailed(" + strJsonRes + ")");
            	UnityPlayer.UnitySendMessage( strReceiver, "consumePurchaseFailed", strJsonRes );
            }
        }
    };
	public void logDebug(final String msg) {
		if (bLogging) Log.d(mDebugTag, msg);
	}
	public static IabHelper getHelper() {
		 return helper;
	}
	public static boolean getEnableLogging() {
		return bLogging;
	}
	/**
	 * Appends without checking for an existing entry.
	 */
	public static void addPurchaseCache(Purchase p) {
		cachedPurchases.add(p);
	}
	/**
	 * Matches entries by equal toString text and removes only the first match; if nothing matches,
	 * the cache is unchanged.
	 */
	public static void removePurchaseCache(Purchase p) {
		int remIndex = -1;
		for(int i=0;i<cachedPurchases.size();i++) {
			Purchase tmp = cachedPurchases.get(i);
			if(tmp!=null&&tmp.toString().equals(p.toString())) {
				remIndex = i;
				break;
			}
		}
		if(remIndex>=0) {
			cachedPurchases.remove(remIndex);
		}
	}
	public static String getReceiver() {
		return strReceiver;
	}
	/**
	 * Applies to every message sent afterwards, including callbacks of requests already started.
	 */
	public static void setReceiver(String receiver) {
		strReceiver = receiver;
	}

}
