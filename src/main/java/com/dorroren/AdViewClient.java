/*
 * Routes links clicked in an ad WebView: nothing opens while the view refuses launches, base-URL
 * links load in place, and others go to doUrlProcess.
 */
package com.dorroren;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdViewClient extends WebViewClient{
	private AdViewInterface base = null;
	
	public AdViewClient(AdViewInterface base) {
		this.base = base;
	}
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	AdParamInfo.cslog("XXXXXXX shouldOverrideUrlLoading", ""+url);
		if(!base.canLaunch())
		{
			return true;
		}
    	if(url == null) return true;	
    	if(url.startsWith(AdParamInfo.getInstance().getBaseUrl()))
    	{
    		view.loadUrl(url);
    		AdParamInfo.cslog("BASE LOAD",url);
    		return true;
    	}else
    	{
    		if(AdParamInfo.getInstance().doUrlProcess(view, url, base.getTouched()))
    		{
    			base.adLinkLaunched();
    		}
    	}
        // Returning true in every branch keeps the WebView from loading the URL by itself.
        return true;
    }
}
