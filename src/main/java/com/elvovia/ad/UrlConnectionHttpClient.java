/*
 * Performs blocking GET and POST requests with HttpURLConnection and packs each outcome into a
 * ResourceData. Both methods share configureConnection for timeouts and encoding negotiation, and
 * readResponse turns 2xx bodies into text or bytes, follows 3xx Location headers with a new GET,
 * and wraps other codes with the status alone. Non-HTTP URLs and any thrown error yield a
 * ResourceData holding only the URL, and each opened connection is disconnected in finally.
 */
package com.elvovia.ad;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/*pkg*/ final class UrlConnectionHttpClient implements HttpClient {

	private static final String className = HttpClient.class.getName();

	private final Context context;

	/*pkg*/ UrlConnectionHttpClient(Context context) {
		this.context = context;
	}

	private static void configureConnection(HttpURLConnection connection) {
		// Ten-second connect and read timeouts; caching is off so each call goes to the network.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
	}

	/**
	 * Copies the stream in 16 KiB blocks until read returns no more data, then closes it.
	 */
	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bs = new byte[16384];
		int length;
		while ((length = is.read(bs)) > 0) {
			baos.write(bs, 0, length);
		}
		is.close();
		baos.flush();
		return baos.toByteArray();
	}

	@Override
	public ResourceData get(String url) {
		HttpURLConnection connection = null;
		try {
			// Non-HTTP URLs are not fetched; the result holds only the URL, as after any failure.
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				return new ResourceData(url);
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			configureConnection(connection);
			connection.connect();
			return readResponse(url, connection);
		} catch (Throwable t) {
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return new ResourceData(url);
	}

	@Override
	public ResourceData post(String url, String json) {
		HttpURLConnection connection = null;
		try {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				return new ResourceData(url);
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			configureConnection(connection);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// The body is written as UTF-8; getOutputStream connects implicitly, so no connect
			// call is needed.
			connection.getOutputStream().write(json.getBytes(Charsets.UTF8));
			return readResponse(url, connection);
		} catch (Throwable t) {
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return new ResourceData(url);
	}

	private ResourceData readResponse(String url, HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		if (200 <= code && code < 300) {
			String contentType = connection.getContentType();
			String contentEncoding = connection.getContentEncoding();
			byte[] content;
			final boolean isGzipEncoding = contentEncoding != null && contentEncoding.contains("gzip");
			if (isGzipEncoding) {
				content = readAll(new GZIPInputStream(connection.getInputStream()));
			} else {
				content = readAll(connection.getInputStream());
			}
			if (contentType != null && (contentType.contains("text/") ||
					contentType.contains("javascript") ||
					contentType.contains("ecmascript") ||
					contentType.contains("application/json"))) {
				// text bodies are always decoded as UTF-8
				String s = new String(content, Charsets.UTF8);
				return new ResourceData(url, code, contentType, s);
			} else {
				return new ResourceData(url, code, contentType, content);
			}
		} else if (300 <= code && code < 400) {
			// A relative Location is resolved against the current URL, and the redirect is always
			// followed as a GET, even from a POST.
			String newUrl = connection.getHeaderField("Location");
			if (newUrl == null) {
				// A redirect without a Location header returns just the code.
				return new ResourceData(url, code);
			}
			return get(new URL(new URL(url), newUrl).toString());
		} else {
			return new ResourceData(url, code);
		}
	}
}
