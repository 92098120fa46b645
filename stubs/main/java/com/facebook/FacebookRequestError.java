// Stand-in for the Facebook Android SDK 3.x: the error of a failed Graph request.
package com.facebook;

public final class FacebookRequestError {
	private final int errorCode;
	private final String errorMessage;

	public FacebookRequestError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError(" + errorCode + ", " + errorMessage + ")";
	}
}
