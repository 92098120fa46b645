// Stand-in for the ADX GDPR consent helper: it takes the consent state the app hands in and reports it on the UI thread.
package com.talralin.gdpr;

import android.app.Activity;

public final class ADXGDPR {
	public enum ADXConsentState {
		ADXConsentStateUnknown, ADXConsentStateConfirm, ADXConsentStateDenied
	}

	public interface ADXConsentListener {
		void onResult(ADXConsentState state);
	}

	private ADXGDPR() {
	}

	public static void initWithSaveGDPRState(Activity activity, String adUnitId, final ADXConsentState state, final ADXConsentListener listener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onResult(state);
			}
		});
	}
}
