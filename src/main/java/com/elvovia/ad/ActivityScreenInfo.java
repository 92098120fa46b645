/*
 * Reports the activity's orientation, its size in pixels and dp-to-pixel conversion. Resources are
 * read on each call, so a rotation shows up on the next call.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * The screen of an activity, read anew on each call.
 */
final class ActivityScreenInfo implements ScreenInfo {
    private final Activity activity;

    ActivityScreenInfo(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final int getOrientation() {
        // Any orientation other than portrait or landscape, such as undefined, maps to 0.
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return 0;
    }

    @Override
    public final int getWidth() {
        return metrics().widthPixels;
    }

    @Override
    public final int getHeight() {
        return metrics().heightPixels;
    }

    @Override
    public final int dpToPx(int dp) {
        // applyDimension multiplies by the density and the cast truncates: 10 dp at density 2.75
        // gives 27.5, so 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics());
    }

    private DisplayMetrics metrics() {
        return activity.getResources().getDisplayMetrics();
    }
}
