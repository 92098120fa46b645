// Stand-in for Google Play services (common): an OAuth scope.
package com.google.android.gms.common.api;

public final class Scope {
	public Scope(String uri) {
	}
}
