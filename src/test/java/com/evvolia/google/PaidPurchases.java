// Tests only: the billing stand-in's store records a purchase as paid, so that a test reaches the consume path.
package com.evvolia.google;

public class PaidPurchases {
	public static void add(String orderId, String sku) {
		IabHelper.owned.put(sku, new Purchase(orderId, sku));
	}

	public static void clear() {
		IabHelper.owned.clear();
	}
}
