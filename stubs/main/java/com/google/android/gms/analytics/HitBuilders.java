// Stand-in for Google Play services (analytics): the builders of hits, each a map of measurement parameters.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	protected static class HitBuilder<T extends HitBuilder<?>> {
		private final Map<String, String> map = new HashMap<String, String>();
		private int products = 0;

		/**
		 * This is protected here, so only builders in this package or its subclasses can set a raw
		 * parameter, unlike the SDK, where set is public.
		 */
		@SuppressWarnings("unchecked")
		protected T set(String key, String value) {
			map.put(key, value);
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		private T self() {
			return (T) this;
		}

		public T addProduct(Product product) {
			products++;
			for (Map.Entry<String, String> e : product.params().entrySet())
				set("&pr" + products + e.getKey(), e.getValue());
			return self();
		}

		public T setProductAction(ProductAction action) {
			for (Map.Entry<String, String> e : action.params().entrySet())
				set(e.getKey(), e.getValue());
			return set("&pa", action.getAction());
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(map);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			set("&t", "screenview");
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			set("&t", "screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}

		public EventBuilder setValue(long value) {
			return set("&ev", Long.toString(value));
		}
	}
}
