// Stand-in for the Google Play billing helper: its store is a product catalogue file (catalogue.txt here, or the file the setting iab.catalogue names); nothing is owned, and every purchase flow ends unpaid.
package com.evvolia.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers setup, inventory and consume calls at once on the caller's thread, from the catalogue
 * file and the empty owned map, where the Play helper talks to the billing service in the
 * background.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final String SETTING_CATALOGUE = "iab.catalogue";

	// The store's owned, unconsumed purchases, by SKU: nothing here pays, so nothing here adds one
	static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private int purchaseRequest;
	private OnIabPurchaseFinishedListener purchaseListener = null;

	/**
	 * The game id and key are ignored, so no signature is ever checked.
	 */
	public IabHelper(Context context, String gameId, String storeKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		try {
			catalogue().close();
		} catch (IOException e) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable: " + e.getMessage()));
			return;
		}
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		inventory.purchaseMap.putAll(owned);
		if (querySkuDetails) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(catalogue(), "UTF-8"));
				try {
					for (String line; (line = in.readLine()) != null; ) {
						line = line.trim();
						if (line.length() == 0 || line.startsWith("#"))
							continue;
						String[] f = line.split("\\s+", 2);
						if (f.length < 2)
							throw new IOException("no price: " + line);
						if (moreSkus.contains(f[0]))
							inventory.skuMap.put(f[0], new SkuDetails(f[0], f[1]));
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e.getMessage()), null);
				return;
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void launchPurchaseFlow(final Activity act, String sku, final int requestCode, OnIabPurchaseFinishedListener listener) {
		purchaseRequest = requestCode;
		purchaseListener = listener;
		// The store's purchase screen: nothing is paid here, so it returns at once, cancelled, to the activity's onActivityResult
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					result.setAccessible(true);
					result.invoke(act, requestCode, Activity.RESULT_CANCELED, null);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (owned.remove(purchase.getSku()) == null)
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
		else
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
	}

	/**
	 * resultCode and data are ignored: a matching request always ends as a user cancel with no
	 * purchase, where the Play helper reads the outcome from the intent.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequest)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid."), null);
		return true;
	}

	private static InputStream catalogue() throws IOException {
		String path = System.getProperty(SETTING_CATALOGUE, "");
		if (path.length() > 0)
			return new FileInputStream(path);
		InputStream in = IabHelper.class.getResourceAsStream("catalogue.txt");
		if (in == null)
			throw new FileNotFoundException("catalogue.txt");
		return in;
	}
}
