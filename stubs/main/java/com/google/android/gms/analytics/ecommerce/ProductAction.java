// Stand-in for Google Play services (analytics): the action (e.g. a purchase) of an ecommerce hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the action name; chained setters put transaction fields in a map under '&' keys, with
 * amounts as text.
 */
public class ProductAction {
	private final String action;
	private final Map<String, String> params = new HashMap<String, String>();

	public ProductAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public Map<String, String> params() {
		return params;
	}

	private ProductAction put(String key, String value) {
		params.put(key, value);
		return this;
	}

	public ProductAction setTransactionId(String value) {
		return put("&ti", value);
	}

	public ProductAction setTransactionAffiliation(String value) {
		return put("&ta", value);
	}

	public ProductAction setTransactionRevenue(double value) {
		return put("&tr", Double.toString(value));
	}

	public ProductAction setTransactionTax(double value) {
		return put("&tt", Double.toString(value));
	}

	public ProductAction setTransactionShipping(double value) {
		return put("&ts", Double.toString(value));
	}
}
