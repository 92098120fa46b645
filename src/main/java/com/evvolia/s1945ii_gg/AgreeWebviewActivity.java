/*
 * Hosts one WebView that shows the page whose address arrives in the launching Intent's "URL"
 * extra. onCreate inflates the layout, turns on JavaScript, DOM storage and the app cache, and
 * then loads that URL.
 */
package com.evvolia.s1945ii_gg;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AgreeWebviewActivity extends FragmentActivity
{
    private WebView         mWebView;


	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.agreed_webview );

        mWebView = (WebView)findViewById( R.id.agreeWebview );
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDomStorageEnabled( true );
        webSettings.setJavaScriptEnabled( true );
        webSettings.setCacheMode( WebSettings.LOAD_DEFAULT );
        webSettings.setAppCacheEnabled( true );
        mWebView.setWebChromeClient( new WebChromeClient() );
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        mWebView.setWebViewClient( new WebViewClient() );

        String  strURL = getIntent().getStringExtra( "URL" );
        mWebView.loadUrl( strURL );
    }
}
