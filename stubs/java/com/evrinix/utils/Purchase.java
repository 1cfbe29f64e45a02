/* Stand-in for the Play billing helper (a billing service, not rebuilt here): see the README. It answers unpaid. */
package com.evrinix.utils;

public class Purchase {
	private final String sku;
	private final String orderId;

	public Purchase(String sku, String orderId) {
		this.sku = sku;
		this.orderId = orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}
}
