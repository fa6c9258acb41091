// Stand-in for the Play Store's billing service (a billing service, not rebuilt here). It answers
// unpaid: it knows no product and owns nothing until a test's own call adds a product (addProduct)
// or pays for one on the purchase screen (pay). Signatures are made with a key of its own.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> products = new LinkedHashMap<String, String>();
	private final Map<String, String> payloads = new LinkedHashMap<String, String>();
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private final KeyPair keys;

	public PlayBillingService(Context context) throws Exception {
		this.context = context;
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public void addProduct(String sku, String price) throws JSONException {
		products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).put("title", sku).toString());
	}

	/** The paying user on the purchase screen: the item is owned, and the screen's answer is returned. */
	public Intent pay(String sku) throws Exception {
		String data = new JSONObject().put("orderId", UUID.randomUUID().toString()).put("packageName", context.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", payloads.get(sku)).put("purchaseToken", UUID.randomUUID().toString()).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		owned.put(sku, new String[] {data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)});
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", owned.get(sku)[1]);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (products.containsKey(sku)) details.add(products.get(sku));
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		int response = !products.containsKey(sku) ? 4 : owned.containsKey(sku) ? 7 : 0;
		answer.putInt("RESPONSE_CODE", response);
		if (response == 0) {
			payloads.put(sku, developerPayload);
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		}
		return answer;
	}

	/** Answers one owned item a page, with a continuation token to the next. */
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Only owned in-app items are paged here, whatever the type, and no
		// INAPP_PURCHASE_ITEM_LIST is put, unlike the Play service, which also lists the owned
		// SKUs under that key.
		int page = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
		ArrayList<String[]> items = new ArrayList<String[]>(owned.values());
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if (page < items.size()) {
			data.add(items.get(page)[0]);
			signatures.add(items.get(page)[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		if (page + 1 < items.size()) answer.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(page + 1));
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> item : owned.entrySet()) {
			if (item.getValue()[0].contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
				owned.remove(item.getKey());
				return 0;
			}
		}
		return 8;
	}
}
