// Shared by the ad stand-ins (Google Play services ads, MoPub): with no ad service here they serve this placeholder ad, and the setting ads.nofill leaves ad units without fill.
package adstandin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public final class PlaceholderAds {
	/** System property: ad unit ids (comma-separated) whose loads fail with no fill, or "*" for all. */
	public static final String SETTING_NO_FILL = "ads.nofill";

	private PlaceholderAds() {
	}

	/** Logs the request, then reports on the main thread, as the SDKs do: filled, or failed for no fill. */
	public static void load(String kind, String adUnitId, Object request, final Runnable filled, final Runnable noFill) {
		final boolean fill = !hasNoFill(adUnitId);
		Log.i("Ads", "load " + kind + " " + adUnitId + (request == null ? "" : " " + request) + (fill ? "" : ": no fill"));
		new Handler(Looper.getMainLooper()).post(fill ? filled : noFill);
	}

	private static boolean hasNoFill(String adUnitId) {
		String units = System.getProperty(SETTING_NO_FILL, "");
		if (units.trim().equals("*")) return true;
		for (String unit : units.split(","))
			if (unit.trim().equals(adUnitId)) return true;
		return false;
	}

	/** The placeholder ad: its label in white on a solid colour. */
	public static TextView view(Context context, String label, int color) {
		TextView v = new TextView(context);
		v.setText(label);
		v.setTextColor(Color.WHITE);
		v.setBackgroundColor(color);
		v.setGravity(Gravity.CENTER);
		v.setPadding(16, 16, 16, 16);
		return v;
	}

	/** Shows a full-screen placeholder ad; closing it (back) runs onClosed. */
	public static Dialog showFullScreen(Context context, String label, int color, DialogInterface.OnDismissListener onClosed) {
		Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.setContentView(view(context, label, color));
		dialog.setOnDismissListener(onClosed);
		dialog.show();
		return dialog;
	}
}
