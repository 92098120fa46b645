/*
 * A single static field holds the dialog on screen, so showLoading and hideLoading, called from
 * anywhere, always act on that same one.
 */
package com.evvolia.s1945ii_gg;

import android.app.Activity;
import android.app.ProgressDialog;

// 로딩 대화상자 (한 번에 하나만 띄운다)
public class CDialog {
	private static ProgressDialog mLoading = null;

	public static void showLoading(Activity act) {
		hideLoading();
		mLoading = new ProgressDialog(act);
		mLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mLoading.setMessage("Loading...");
		// The back key can't close it; only hideLoading does.
		mLoading.setCancelable(false);
		mLoading.show();
	}

	public static void hideLoading() {
		if ( mLoading != null ) {
			if ( mLoading.isShowing() )
				mLoading.dismiss();
			mLoading = null;
		}
	}
}
