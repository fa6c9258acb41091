/*
 * Keeps a product's JSON unchanged and parses only productId. Text without it, or text that is not
 * JSON, throws JSONException.
 */
package jp.co.belmerel.inappbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store's JSON gives them. */
public class SkuDetails {
	private final String mJson;
	private final String mSku;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		mSku = new JSONObject(jsonSkuDetails).getString("productId");
	}

	public String getSku() { return mSku; }
	public String getOriginalJson() { return mJson; }
}
