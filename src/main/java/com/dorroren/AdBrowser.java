/*
 * A translucent full-screen activity that shows an ad landing page in a WebView and hands non-web
 * links to other apps. onCreate builds the layout and reads the "url" and "pakcage" extras, and
 * onResume starts loading that url. The WebView client decides for each link whether to load it in
 * place, launch a store or deep-link intent and finish, or drop it. The static isShowing flag is
 * true from onPostResume until onPause.
 */
package com.dorroren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class AdBrowser extends Activity {
	private WebView wvCont = null;
	private String url = null;
	static public boolean isShowing = false;
	private String pakcageHead =  null;

	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so that it applies to the window being created.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
       	super.onCreate(savedInstanceState);
		setLayout();
		url = getIntent().getStringExtra("url");
		pakcageHead = getIntent().getStringExtra("pakcage");		
	}

	@Override
	protected void onPause() {
		isShowing = false;
		super.onPause();
	}

	@Override
	protected void onPostResume() {
		isShowing = true;
		super.onPostResume();
	}

	@Override
	public void onBackPressed() {
		AdParamInfo.cslog("AdBrowser", "onBackPressed");
		finish();
	}
	
	private void setLayout()
	{
		LinearLayout outlay = new LinearLayout(this);
		outlay.setOrientation(LinearLayout.VERTICAL);
		wvCont = new WebView(this); 
		wvCont.setMinimumHeight(100);
		wvCont.setMinimumWidth(100);
		wvCont.setBackgroundColor(Color.WHITE);
		wvCont.setScrollContainer(true);
		WebSettings settings = wvCont.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setDisplayZoomControls(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{			
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		
		wvCont.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	AdParamInfo.cslog("AD Browser","shouldOverrideUrlLoading:" +url);

				// Links that AdParamInfo marks as special go to the system with ACTION_VIEW, and
				// the browser closes even when no app could open them, because a failed start is
				// swallowed.
				if(AdParamInfo.getInstance().isSpecialUrl(url))
				{
					Intent vintent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					vintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try{
					startActivity(vintent);
					} catch(Exception e)
					{
					}
					AdParamInfo.cslog("AdBrowser","Special URL : " + url);					
					AdBrowser.this.finish();
					return true;
				}
					
            	if (url.startsWith("market://")) {
					AdParamInfo.cslog("AdBrowser","market : "+url);
    				try {
	    	            // A parse or start failure returns false, which lets the WebView load the
	    	            // market link itself and keeps the activity open.
	    	            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					    restrictToBrowsable(intent);
					    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    	        if (intent != null) {
        	    	        startActivity(intent);
            	    	}
        	    	} catch (Exception e) {
	        	        return false;
        	    	}
					AdBrowser.this.finish();
					return true;
				} else if(!(url.startsWith("https://") || url.startsWith("http://"))) { 
					// 딥링크 오픈 부분 입니다.
					if(url.contains("://"))
					{
						// Any other scheme containing "://", such as an intent URI, launches the
						// named package if it is installed; otherwise it opens
						// browser_fallback_url, and without that it opens the package's store
						// page.
						Intent intent = null;
						AdParamInfo.cslog("UNKNOWN intent", "INTENT LINK Ah~~~~~~!!!!!");
						try {
							intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							restrictToBrowsable(intent);
							if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} else {
								url = intent.getStringExtra("browser_fallback_url");
								if (url != null) {
									Intent vintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									vintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(vintent);
								} else {
									// fall back = package name
									Intent vintent = new Intent(Intent.ACTION_VIEW);
									vintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									vintent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
									startActivity(vintent);
								}
							}
						} catch (Exception e) {
							return false;
						}
						AdBrowser.this.finish();
						return true;
					}
					// A non-web link without "://" is consumed and ignored, and the browser stays
					// open.
					return true;
				}
            	
            	
            	// Plain http and https links stay inside this WebView.
            	view.loadUrl(url);
				AdParamInfo.cslog("AdBrowser","Load In AdBrowser : "+url);
		        return true;
            }
        });
	       wvCont.setWebChromeClient(new WebChromeClient(){
	    		@Override
	    		public boolean onCreateWindow(WebView view,	boolean isDialog, boolean isUserGesture, Message resultMsg) {
					AdParamInfo.cslog("ADBrowser onCreateWindow",resultMsg.toString());
					AdParamInfo.cslog("onCreateWindow", resultMsg.toString());
	    	            // The pop-up gets a fresh WebView whose job is to pass each started URL to
	    	            // doUrlProcess as touched; when that handles it and it is not http, the
	    	            // browser closes.
	    	            WebView newWebView = new WebView(view.getContext());
	    	            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
	    	            newWebView.setWebViewClient(new WebViewClient() { 
	    	            	
	    	            	@Override
	    	            	public void onPageStarted(WebView view, String url, Bitmap favicon) {
								AdParamInfo.cslog("AdBrowser","onPageStarted doUrlProcess");

								if(AdParamInfo.getInstance().doUrlProcess(view, url, true)) {
									if(!url.startsWith("http"))
									{
										AdBrowser.this.finish();
									}
								}
	    	            	}
	    	            });
	    	            transport.setWebView(newWebView);
	    	            resultMsg.sendToTarget();
	    	            return true;
	    	    }
	    	});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// A weight of 1 lets the WebView take all the height of the vertical layout.
		lp.weight = (float) 1.0;
		outlay.addView(wvCont, lp);
		LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addContentView(outlay, plp);
		wvCont.resumeTimers();
	}

	/**
	 * The browsable category, together with clearing the component and selector, limits the parsed
	 * intent to activities that accept links from a browser rather than a component named in the
	 * URI.
	 */
	private static void restrictToBrowsable(Intent intent) {
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null current URL means nothing has loaded yet, so the first resume starts the load and
		// later resumes leave the page as it is.
		if (wvCont.getUrl() == null) wvCont.loadUrl(url);
	}
}
