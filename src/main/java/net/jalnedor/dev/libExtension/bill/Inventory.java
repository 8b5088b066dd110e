/*
 * Filled through its package-private maps by IabHelper's inventory query, then read by SKU. The
 * LinkedHashMaps keep insertion order, so the lists come out in the order the service reported the
 * items, and a SKU seen twice keeps its latest entry; getPurchase gives null for a SKU that is not
 * owned.
 */
package net.jalnedor.dev.libExtension.bill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The verified purchases the user owns and the product details that were queried, by SKU.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public List<SkuDetails> getAllSkuDetails() {
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}

	/** A new list, which the caller may change. */
	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
