// Stand-in for the Google Play billing helper: an owned purchase.
package com.evvolia.google;

public class Purchase {
	private final String orderId;
	private final String sku;

	public Purchase(String orderId, String sku) {
		this.orderId = orderId;
		this.sku = sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}
}
