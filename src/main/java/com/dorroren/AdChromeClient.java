/*
 * A Chrome client for ad WebViews that confirms JavaScript alerts silently and turns pop-up
 * windows into link launches checked against the owning view.
 */
package com.dorroren;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdChromeClient extends WebChromeClient  {
	private AdViewInterface base = null;
	
	public AdChromeClient(AdViewInterface base) {
		this.base = base;
	}
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		AdParamInfo.cslog("WC","onJsAlert");
		// Confirming at once lets the script continue without a dialog being shown.
		result.confirm();
		return true;
	}
	
	
    @Override
    public boolean onCreateWindow(WebView view,	boolean isDialog, boolean isUserGesture, Message resultMsg) {
		AdParamInfo.cslog("OnCreateWindow", resultMsg.toString());
		
		// While the ad view refuses launches, returning true swallows the pop-up request without
		// creating a window.
		if(!base.canLaunch())
		{
			return true;
		}
		
		WebView newWebView = new WebView(view.getContext());
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		
		newWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				AdParamInfo.cslog("AdChromeClient","onPageStarted doUrlProcess");
				if(url == null) return;

				// A URL under the base URL is only logged; any other URL goes to doUrlProcess with
				// the view's touch state, and a handled link is reported through adLinkLaunched.
				if(url.startsWith(AdParamInfo.getInstance().getBaseUrl()))
				{
					AdParamInfo.cslog("BASE URL : " + url);
				}else
				{
					if(AdParamInfo.getInstance().doUrlProcess(view, url, base.getTouched()))
					{
						base.adLinkLaunched();
					}
				}
			}
		});
		
		transport.setWebView(newWebView);
		resultMsg.sendToTarget();
		
		return true;

	}

}
