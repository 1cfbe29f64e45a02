/* Stand-in for the Play billing helper (a billing service, not rebuilt here): see the README. It answers unpaid. */
package com.evrinix.utils;

import java.util.HashMap;
import java.util.Map;

/** What the store knows: here, no prices, and what was bought and not consumed. */
public class Inventory {
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = purchases;
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
