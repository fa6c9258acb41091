/*
 * Runs a single in-app purchase and reports its outcome to Unity. onCreate reads the product id
 * and payload from the launching intent and starts the purchase flow on the shared helper from
 * InAppBillingPlugin. The system result comes back through onActivityResult, which hands it to
 * that helper, and the helper then calls mPurchaseFinishedListener. The listener sends a JSON
 * string to the Unity receiver named by InAppBillingPlugin and closes the activity.
 */
package jp.co.belmerel.inappbillingplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.belmerel.inappbillingplugin.util.IabHelper;
import jp.co.belmerel.inappbillingplugin.util.IabResult;
import jp.co.belmerel.inappbillingplugin.util.Purchase;

public class IABActivity extends Activity {
	String mDebugTag = "IABActivity";	

	// Arbitrary request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	/**
	 * Filled from intent extras in onCreate; either is null when its extra is absent.
	 */
	String sku;
	String developerPayload;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		sku = intent.getStringExtra("sku");
		developerPayload = intent.getStringExtra("developerPayload");
		
		// The outcome does not come back as a return value; it reaches mPurchaseFinishedListener
		// once onActivityResult has passed the result to the helper.
		InAppBillingPlugin.getHelper().launchPurchaseFlow(this, sku, RC_REQUEST,
                mPurchaseFinishedListener, developerPayload);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		// Pass on the activity result to the helper for handling
        if (!InAppBillingPlugin.getHelper().handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            logDebug("onActivityResult handled by IABUtil.");
        }
    }
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    @Override
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	        logDebug("Purchase finished: " + result + ", purchase: " + purchase);
	        
	        if (result.isFailure()) {
	        	// Builds an object with the numeric response code and the message, e.g. code 7
	        	// gives {"response":7,"message":"..."}.
	        	String resMsg = "{\"response\":" + result.getResponse() + ",\"message\":\"" + result.getMessage() + "\"}";
	        	logDebug("call IABReceiver.purchaseFailed(" + resMsg + ")");
	        	UnityPlayer.UnitySendMessage(InAppBillingPlugin.getReceiver(), "purchaseFailed", resMsg);	        	
	        	// The activity closes on both the failure and the success path, so it never stays
	        	// open after Unity has been told.
	        	finish();
	            return;
	        }
	        	        
	        logDebug("Purchase successful.");

	        // save in cache
	        InAppBillingPlugin.addPurchaseCache(purchase);
	        
	        // notify success purchase
	        // FIXME : json message format
        	String resMsg = "{\"purchaseData\":\"" + purchase.getOriginalJson().replaceAll("\\\"", "\\\\\"") + "\",\"signature\":\"" + purchase.getSignature() + "\"}";
        	logDebug("call IABReceiver.purchaseSucceeded(" + resMsg + ")");
        	UnityPlayer.UnitySendMessage(InAppBillingPlugin.getReceiver(), "purchaseSucceeded", resMsg);

        	finish();
	        return;	        
	    }
	};
	
	/**
	 * Writes output only while the plugin-wide logging flag is on.
	 */
	void logDebug(String msg) {
		if (InAppBillingPlugin.getEnableLogging()) {
			Log.d(mDebugTag, msg);
		}
	}
}
