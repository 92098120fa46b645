package com.dorroren;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * The ad server's base URL, the query parameters sent with each ad, and the handling of a clicked
 * link. The base URL is the setting dorroren.baseurl (a System property); the maker's server is
 * not known, so it is empty until set.
 */
public class AdParamInfo {
	public static final String SETTING_BASE_URL = "dorroren.baseurl";
	static boolean DEBUG = false;

	private static AdParamInfo instance = null;
	private volatile String adId = null;
	private volatile String packageName = null;

	public static synchronized AdParamInfo getInstance() {
		if (instance == null)
			instance = new AdParamInfo();
		return instance;
	}

	public static void cslog(String msg) {
		if (DEBUG) Log.d("dorroren", msg);
	}

	public static void cslog(String tag, String msg) {
		if (DEBUG) Log.d("dorroren", tag + " : " + msg);
	}

	public String getBaseUrl() {
		return System.getProperty(SETTING_BASE_URL, "");
	}

	// 광고 ID (광고 ID 를 얻는 작업은 UI 스레드 밖에서 한다)
	public void setAdId(Context context) {
		packageName = context.getPackageName();
		try {
			adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		} catch (Exception e) {
			cslog("setAdId", e.toString());
		}
	}

	public boolean canGo() {
		return adId != null;
	}

	// '&' 로 시작하는 추가 파라미터
	public String getAddParamString(AdViewInterface view) {
		if (packageName == null)
			packageName = view.getWebView().getContext().getPackageName();
		return "&adid=" + enc(adId) + "&pkg=" + enc(packageName) + "&os=android&osv=" + Build.VERSION.SDK_INT
				+ "&model=" + enc(Build.MODEL) + "&lang=" + enc(Locale.getDefault().getLanguage());
	}

	private static String enc(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	// 스토어 웹 페이지는 앱 안의 브라우저가 아니라 밖(스토어 앱)에서 연다
	public boolean isSpecialUrl(String url) {
		return url != null && (url.startsWith("https://play.google.com/") || url.startsWith("http://play.google.com/"));
	}

	/**
	 * Opens a clicked ad link, only after a real touch: http(s) pages in AdBrowser, store pages and
	 * other schemes outside the app. True if something was launched.
	 */
	public boolean doUrlProcess(WebView view, String url, boolean touched) {
		if (!touched || url == null) return false;
		Context context = view.getContext();
		Intent intent;
		if ((url.startsWith("http://") || url.startsWith("https://")) && !isSpecialUrl(url)) {
			intent = new Intent(context, AdBrowser.class);
			intent.putExtra("url", url);
			intent.putExtra("pakcage", context.getPackageName());
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			cslog("doUrlProcess", e.toString());
			return false;
		}
		cslog("doUrlProcess", url);
		return true;
	}
}
