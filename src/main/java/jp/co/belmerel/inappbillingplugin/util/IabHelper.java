/*
 * Binds to Google Play's billing service once in startSetup and keeps the binder in mService.
 * Every later call checks mService first. Queries and consumes run through runAsync: one thread
 * per call, which fills a fresh Inventory and posts the IabResult to the main thread. A purchase
 * is split in two. launchPurchaseFlow stores a listener and request code. handleActivityResult
 * later matches the screen's answer against them and reports it. dispose unbinds, and clears the
 * service and the pending purchase.
 */
package jp.co.belmerel.inappbillingplugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3, item type "inapp"). Service calls of the
 * *Async methods run on a worker thread; every listener is called on the main thread. Makes no
 * signature check of its own: each purchase keeps its signature for the caller.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface QueryDetailsFinishedListener { void onQueryDetailsFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	private interface Query { IabResult run(Inventory inv) throws Exception; }

	private final Context mContext;
	/**
	 * runAsync posts each result through this handler, so listeners never run on the worker
	 * thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until setup succeeds, and null again after a failed setup, a disconnect or dispose.
	 * Calls made while it is null fail with response 6.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private boolean mDebugLog = false;
	/**
	 * Kept with mPurchaseListener from a successful launchPurchaseFlow. handleActivityResult
	 * accepts only a result with this code.
	 */
	private int mRequestCode;
	/**
	 * Non-null only while a purchase screen is pending. Clearing it makes later results with the
	 * same code return false.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * The listener is answered at once when binding fails, and otherwise from onServiceConnected
	 * once the service connects.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					// A null binder counts as response 3. Otherwise the service is asked whether
					// API 3 supports "inapp" items for this package.
					int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 unavailable.");
				} catch (Exception e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Setup failed: " + e);
				}
				// Clearing the service after a failed check makes every later call fail with
				// response 6 instead of calling an unusable service.
				if (result.isFailure()) mService = null;
				logDebug(result.toString());
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// bindService returns false when no service matches the intent. The connection is then
		// dropped, so dispose has nothing to unbind.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service on this device."));
		}
	}

	public void dispose() {
		// Unbinds only when bound. Afterwards every call fails until startSetup runs again, and a
		// pending purchase result is ignored because its listener is gone.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		runAsync(inv -> {
			String continueToken = null;
			// Fetches owned purchases page by page: each response's continuation token requests
			// the next page, and a null token ends the loop. All pages fill the same Inventory.
			do {
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = owned.getInt("RESPONSE_CODE");
				// A failing page ends the query with its own code. The listener still receives the
				// Inventory, holding any purchases from earlier pages.
				if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory.");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists are parallel, so index i pairs a purchase's JSON with its
				// signature. A record without productId throws, and runAsync turns that into
				// response 6.
				for (int i = 0; i < data.size(); ++i) inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continueToken != null);
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		}, listener::onQueryInventoryFinished);
	}

	public void queryDetailsAsync(final List<String> skus, final QueryDetailsFinishedListener listener) {
		runAsync(inv -> {
			Bundle query = new Bundle();
			// The Bundle needs an ArrayList, so the caller's list is copied into one.
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
			Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = details.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying details.");
			// Details are keyed by their productId. getSkuDetails returns null for a requested sku
			// that the list did not include.
			for (String json : details.getStringArrayList("DETAILS_LIST")) inv.addSkuDetails(new SkuDetails(json));
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Details query successful.");
		}, listener::onQueryDetailsFinished);
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		runAsync(inv -> {
			// The token is the purchaseToken field that Purchase parsed. Response 0 yields a
			// message such as "Consumed gem_pack".
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
		}, (result, inv) -> listener.onConsumeFinished(purchase, result));
	}

	/** Starts the store's purchase screen for result on the activity; its answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// Thrown so that the catch below reports a missing setup as response 6 through the
			// listener.
			if (mService == null) throw new IllegalStateException("billing is not set up");
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				// Stored only once a buy intent exists, so a purchase that never started leaves
				// nothing pending and is answered below instead.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				// Empty fill-in intent and no flags. The store's answer returns to act's
				// onActivityResult with requestCode.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy " + sku + ".");
		} catch (Exception e) {
			result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase flow failed: " + e);
		}
		logDebug(result.toString());
		listener.onIabPurchaseFinished(result, null);
	}

	/** Reads the purchase screen's answer; false for a request code that is not the purchase flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// false tells the caller the result belongs to someone else, such as another request code,
		// or arrives when no purchase is pending.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a repeated result for the same purchase is refused.
		mPurchaseListener = null;
		// Missing data counts as response 6. Data without a RESPONSE_CODE extra counts as 0.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// A cancelled screen overrides any code. For example, code 0 with RESULT_CANCELED becomes
		// response 1 and "Purchase failed.".
		if (resultCode == Activity.RESULT_CANCELED) response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Purchase successful." : "Purchase failed.");
		Purchase purchase = null;
		if (result.isSuccess()) {
			try {
				// Unreadable purchase JSON, or JSON without productId, turns a success into
				// response 6 and leaves the purchase null.
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			} catch (Exception e) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unreadable purchase data: " + e);
			}
		}
		logDebug(result.toString());
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	private interface Done { void done(IabResult result, Inventory inv); }

	/**
	 * Each call gets its own thread and Inventory, so concurrent calls share no results and may
	 * finish in any order. Any exception, a missing service included, becomes response 6.
	 */
	private void runAsync(final Query query, final Done done) {
		new Thread(() -> {
			Inventory inv = new Inventory();
			IabResult result;
			try {
				if (mService == null) throw new IllegalStateException("billing is not set up");
				result = query.run(inv);
			} catch (Exception e) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing service call failed: " + e);
			}
			logDebug(result.toString());
			// Copied into a variable that is never reassigned, because the posted lambda cannot
			// capture result, which is assigned twice.
			IabResult answer = result;
			mMainHandler.post(() -> done.done(answer, inv));
		}).start();
	}

	/**
	 * Writes only after enableDebugLogging(true).
	 */
	void logDebug(String msg) {
		if (mDebugLog) Log.d("IabHelper", msg);
	}
}
