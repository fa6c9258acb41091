/*
 * Wraps one purchase record. The JSON and signature are kept unchanged, and the sku and purchase
 * token are parsed once, when the object is built.
 */
package jp.co.belmerel.inappbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned item: the store's purchase JSON and its signature. */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// A missing productId, or text that is not JSON, throws JSONException, so every Purchase
		// has a sku. A missing purchaseToken yields an empty string instead.
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
