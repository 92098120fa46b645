/*
 * Posts one purchase record as a URL-encoded form to the server named by a system property. The
 * post runs on a new thread, so the caller never waits on the network, and any failure there is
 * only logged.
 */
package com.evvolia.util;

import android.app.Activity;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// 결제 기록을 로그 서버로 보낸다 (HTTP POST, 별도 스레드)
// 서버 주소는 설정값 billlog.url (System property) 이다. 비어 있으면 보내지 않는다
public class BillLog {
	public static final String SETTING_URL = "billlog.url";

	public static void sendLog(Activity act, String deviceId, String gameId, String productId, int price, int market, boolean test) {
		final String url = System.getProperty(SETTING_URL, "");
		// An unset or empty property turns the logging off for every call.
		if ( url.length() == 0 ) {
			Log.d("BillLog", "no log server set: " + productId);
			return;
		}
		final String body;
		try {
			body = "device=" + URLEncoder.encode(deviceId, "UTF-8")
				+ "&game=" + URLEncoder.encode(gameId, "UTF-8")
				+ "&product=" + URLEncoder.encode(productId, "UTF-8")
				+ "&price=" + price + "&market=" + market + "&test=" + (test ? 1 : 0)
				+ "&package=" + URLEncoder.encode(act.getPackageName(), "UTF-8");
		} catch ( Exception e ) {
			// An encoding failure drops the record without even a log line.
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					// Ten seconds each for connecting and reading, so a dead server ends the
					// thread instead of holding it.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream os = conn.getOutputStream();
					os.write(body.getBytes("UTF-8"));
					os.close();
					// Asking for the response code is what waits for the server's reply; the reply
					// body is never read.
					Log.d("BillLog", "sent: " + conn.getResponseCode());
				} catch ( Exception e ) {
					Log.d("BillLog", "not sent: " + e);
				} finally {
					if ( conn != null ) conn.disconnect();
				}
			}
		}).start();
	}
}
