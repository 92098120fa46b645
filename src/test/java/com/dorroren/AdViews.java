package com.dorroren;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import host.GameHost;

import java.util.ArrayList;
import java.util.List;

/** Test helpers for the ad views: finding them in a window, waiting for a WebView's load. */
public final class AdViews {
	private AdViews() {
	}

	/** The views of a type under root, in layout order. */
	public static <T> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** Idles the main looper until the WebView loads a URL starting with prefix (a first load waits for AdThread); returns it. */
	public static String awaitUrl(WebView wv, String prefix) throws InterruptedException {
		for (int i = 0; i < 60 && !String.valueOf(shadowOf(wv).getLastLoadedUrl()).startsWith(prefix); i++) {
			Thread.sleep(50);
			GameHost.idle();
		}
		return shadowOf(wv).getLastLoadedUrl();
	}
}
