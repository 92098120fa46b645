package com.elvovia.ad;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * interface to register to intercept requests to WebView
 */
public interface WebViewRequestInterceptor {
    /**
     * Mirrors both WebViewClient overloads: the request-object form and the URL-string form.
     */
    WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request);
    WebResourceResponse shouldInterceptRequest(WebView view, String url);
}
