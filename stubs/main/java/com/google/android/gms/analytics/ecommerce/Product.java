// Stand-in for Google Play services (analytics): a product of an ecommerce hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Chained setters put each field in one map under a short key, with numbers stored as text.
 */
public class Product {
	private final Map<String, String> params = new HashMap<String, String>();

	public Map<String, String> params() {
		return params;
	}

	private Product put(String key, String value) {
		params.put(key, value);
		return this;
	}

	public Product setId(String value) {
		return put("id", value);
	}

	public Product setName(String value) {
		return put("nm", value);
	}

	public Product setCategory(String value) {
		return put("ca", value);
	}

	public Product setBrand(String value) {
		return put("br", value);
	}

	public Product setVariant(String value) {
		return put("va", value);
	}

	public Product setPrice(double value) {
		return put("pr", Double.toString(value));
	}

	public Product setQuantity(int value) {
		return put("qt", Integer.toString(value));
	}
}
