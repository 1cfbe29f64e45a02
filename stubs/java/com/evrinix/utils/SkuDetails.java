/* Stand-in for the Play billing helper (a billing service, not rebuilt here): see the README. It answers unpaid. */
package com.evrinix.utils;

public class SkuDetails {
	private final String price;

	public SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
