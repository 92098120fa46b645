/*
 * Semi-transparent black overlay with a centred spinner bitmap that rotates endlessly. All setup
 * happens in the constructor, and the animation starts at once.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Loading spinner view
 */

public class LoadingSpinnerView extends FrameLayout {
    public LoadingSpinnerView(Context context) {
        super(context);

        setBackgroundColor(Color.BLACK);
        // View alpha exists only from API 11; on older versions the background stays opaque black.
        if (Build.VERSION.SDK_INT >= 11) {
            setAlpha(0.3f);
        }

        final ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(ViewUtils.spinnerBitmap);

        // The pivot is the image's centre, so it turns in place.
        final RotateAnimation rotate = new RotateAnimation(
                0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn every 2000 ms at constant speed, restarting forever.
        rotate.setDuration(2000);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setRepeatMode(RotateAnimation.RESTART);
        imageView.startAnimation(rotate);

        // 105 by 105 pixels, centred in the frame.
        addView(imageView, new LayoutParams(105, 105, Gravity.CENTER));
    }
}
