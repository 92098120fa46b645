// Stand-in for Google Play services (ads): an ad request with its networks' extras.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	private final Map<Class<?>, Bundle> networkExtras;

	private AdRequest(Builder builder) {
		networkExtras = new HashMap<Class<?>, Bundle>(builder.networkExtras);
	}

	/** The networks' extras, by adapter name (the stand-ins log each request). */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("extras {");
		for (Map.Entry<Class<?>, Bundle> e : networkExtras.entrySet()) {
			sb.append(sb.length() > 8 ? ", " : "").append(e.getKey().getSimpleName()).append('{');
			String sep = "";
			for (String key : e.getValue().keySet()) {
				sb.append(sep).append(key).append('=').append(e.getValue().get(key));
				sep = ", ";
			}
			sb.append('}');
		}
		return sb.append('}').toString();
	}

	/**
	 * Keeps only network extras, while the Play services builder also takes keywords, test devices
	 * and other targeting, which this stub lacks.
	 */
	public static final class Builder {
		private final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			networkExtras.put(adapterClass, extras);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
