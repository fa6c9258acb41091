/*
 * Collects one query's answers in two maps keyed by sku. A later entry with the same sku replaces
 * the earlier one, and the getters return null for a sku never added. The adders are
 * package-private, so only this package's IabHelper fills it.
 */
package jp.co.belmerel.inappbillingplugin.util;

import java.util.HashMap;
import java.util.Map;

/** What a query brought back: owned purchases and product details, by sku. */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
	private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

	public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
	public SkuDetails getSkuDetails(String sku) { return mSkuDetails.get(sku); }

	void addPurchase(Purchase p) { mPurchases.put(p.getSku(), p); }
	void addSkuDetails(SkuDetails d) { mSkuDetails.put(d.getSku(), d); }
}
