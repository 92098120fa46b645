/*
 * Static helpers for screen measurements, banner sizing, checking and locking orientation, and ad
 * visibility. Screen size comes from the default display's metrics, and getBannerSize and both
 * orientation helpers build on getScreenSize. Most helpers return 0, a zero Point or false, or do
 * nothing, when given a null context or window.
 */
package com.fsn.cauly.blackdragoncore.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fsn.cauly.ad.AdConfig;
import com.fsn.cauly.ad.AdType;
import com.fsn.cauly.ad.SizeMode;

public class DisplayUtils {
	/**
	 * Multiplies by the display density and truncates: 50 dp at density 2.75 is 137.5, returned as
	 * 137.
	 */
	public static int dpToPx(Context context, float dp) {
		if (context == null)
			return 0;
		return (int) ((dp * context.getResources().getDisplayMetrics().density));
	}

	/**
	 * Divides by the density without rounding, so 137 px at density 2.75 gives about 49.8 dp.
	 */
	public static float pxToDp(Context context, int px) {
		if (context == null)
			return 0;
		return (px / context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Returns the screen width and height in pixels.
	 */
	public static Point getScreenSize(Context ctx) {
		// A new Point is built on each call, so callers such as getBannerSize may change it.
		Point result = null;
		if (ctx != null) {
			WindowManager windowManager = (WindowManager) ctx
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			result = new Point(displayMetrics.widthPixels,
					displayMetrics.heightPixels);
		} else {
			result = new Point(0, 0);
		}
		return result;
	}

	/**
	 * Returns the screen width in pixels.
	 */
	public static int getScreenWidth(Context ctx) {
		if (ctx == null)
			return 0;
		WindowManager windowManager = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		return displayMetrics.widthPixels;
	}

	/**
	 * Returns the screen height in pixels.
	 */
	public static int getScreenHeight(Context ctx) {
		if (ctx == null)
			return 0;
		WindowManager windowManager = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	}

	/**
	 * Keeps the screen width and, for banners only, replaces the height. Proportional uses a tenth
	 * of the longer side (1080x1920 gives 192), Fixed uses 48 dp and any other mode 50 dp. Other
	 * ad types get the full screen size.
	 */
	public static Point getBannerSize(Context ctx, AdType adType, SizeMode sizeMode) {
		Point screenSize = getScreenSize(ctx);
		if (adType == AdType.Banner) {
			if (sizeMode == SizeMode.Proportional) {
				int longerSide = screenSize.x >= screenSize.y ? screenSize.x
						: screenSize.y;
				screenSize.y = longerSide / 10;
			} else if (sizeMode == SizeMode.Fixed) {
				screenSize.y = dpToPx(ctx, 48);
			} else {
				screenSize.y = dpToPx(ctx, 50);
			}
		}
		return screenSize;
	}

	public static int getStatusBarHeight(Window window) {
		if (window == null)
			return 0;
		Rect rect = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		// The top edge of the visible frame sits below the status bar, so its offset is taken as
		// the bar's height.
		return rect.top;
	}

	/**
	 * Checks whether the activity can take the requested screen orientation
	 * (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT or SCREEN_ORIENTATION_LANDSCAPE).
	 */
	public static boolean canSwitchOrientation(Context ctx, int requestChangeOrientation) {
		// Context is null or context Activity not.
		if (ctx == null || !(ctx instanceof Activity))
			return false;

		Activity activity = (Activity) ctx;
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int rotation = display.getOrientation();
		Point screenSize = getScreenSize(ctx);

		// True for the natural rotation and for a quarter turn; only these take the shortcut
		// below.
		boolean mCurrentOrientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90);

		// If the screen already has the requested shape, no switch is needed. For example,
		// ROTATION_90 on a 1080x1920 screen with a PORTRAIT request returns true at once.
		if (mCurrentOrientation) {
			if (requestChangeOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && screenSize.x < screenSize.y)
				return true;

			if (requestChangeOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && screenSize.x > screenSize.y)
				return true;
		}

		// Otherwise the answer depends on whether the activity handles the orientation change
		// itself instead of being recreated. A failed lookup falls through to false.
		try {
			PackageManager pm = activity.getPackageManager();
			ApplicationInfo appInfo = activity.getApplicationInfo();
			ActivityInfo activityInfo = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_ACTIVITIES);
			int mask = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_KEYBOARD_HIDDEN | ActivityInfo.CONFIG_KEYBOARD;
			// Apps targeting API 13 or later must also handle screen size changes themselves.
			if (appInfo != null && appInfo.targetSdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR2)
				mask |= ActivityInfo.CONFIG_SCREEN_SIZE;

			// configChanges must contain every bit in the mask; declaring only orientation is not
			// enough.
			boolean handlesConfigChanges = (activityInfo.configChanges & mask) == mask;

			if (handlesConfigChanges) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		return false;
	}

	/**
	 * Locks the activity to its current screen orientation.
	 */
	public static void lockCurrentOrientation(Context context) {
		if (context == null) {
			return;
		}
		if (!(context instanceof Activity)) {
			return;
		}

		Activity act = (Activity) context;
		WindowManager windowManager = (WindowManager) act
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int rotation = display.getOrientation();
		Point screenSize = getScreenSize(context);
		// 1 when the screen is wider than tall, otherwise 0, which includes a square screen.
		int widthToHeightScreen = screenSize.x > screenSize.y ? 1 : 0;

		int screenOrientation = widthToHeightScreen == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		// Combines the rotation with the current shape. ROTATION_270 on a landscape-shaped screen
		// locks REVERSE_LANDSCAPE, and ROTATION_90 on a portrait-shaped one locks
		// REVERSE_PORTRAIT. ROTATION_0 and unknown values lock plain PORTRAIT or LANDSCAPE.
		switch (rotation) {
		case Surface.ROTATION_90:
			if (widthToHeightScreen == 0) {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			break;
		case Surface.ROTATION_180:
			if (widthToHeightScreen == 0) {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			break;
		case Surface.ROTATION_270:
			if (widthToHeightScreen == 0) {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			break;
		default:
			screenOrientation = widthToHeightScreen == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		}
		act.setRequestedOrientation(screenOrientation);
	}

	/**
	 * Checks whether the ad's view is shown and the screen is on.
	 */
	public static boolean isViewable(final AdConfig adConfig) {
		if (adConfig == null) {
			return false;
		}

		if (adConfig.hidden) {
			return false;
		}

		Object displayTarget = adConfig.getAdView();
		if (displayTarget == null) {
			return false;
		}

		// Only View targets are checked for being shown; any other object passes this step.
		if (displayTarget instanceof View && !((View) displayTarget).isShown()) {
			return false;
		}

		// Without a context the screen state is not checked, and the ad counts as viewable.
		if (adConfig.context != null) {
			PowerManager powerManager = (PowerManager) adConfig.context
					.getSystemService(Context.POWER_SERVICE);
			if (!powerManager.isScreenOn()) {
				return false;
			}
		}
		return true;
	}
}
