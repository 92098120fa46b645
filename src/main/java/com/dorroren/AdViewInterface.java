/*
 * Lets callers load, show and close an ad view and read its touch state.
 */
package com.dorroren;

import android.webkit.WebView;

public interface AdViewInterface {
	void loadAdToWebview();
	void adLinkLaunched();
	void adShow();
	boolean canLaunch();
	void adClose();
	WebView getWebView();
	boolean getTouched();
}
