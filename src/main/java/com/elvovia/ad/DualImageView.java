package com.elvovia.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Two stacked images. images.first lies on top, starts at width 0, and widens from the left edge
 * over images.second as progress grows.
 */
final class DualImageView extends FrameLayout implements ProgressListener {
    private final AdResponse.Element.ElementPair imageSet;
    private final ImageView leftImage;
    private final ImageView rightImage;

    DualImageView(Context context, AdCache state, AdResponse.Element.ElementPair images) {
        super(context);
        imageSet = images;
        leftImage = ViewUtils.createImageView(context, state, images.second);
        rightImage = ViewUtils.createImageView(context, state, images.first);
        // If either image cannot be created, no child is added.
        if (leftImage == null || rightImage == null) {
            return;
        }
        leftImage.setScaleType(ImageView.ScaleType.FIT_XY);
        rightImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(leftImage, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        final LayoutParams rightParams = new LayoutParams(
                0, LayoutParams.MATCH_PARENT);
        addView(rightImage, rightParams);
    }

    @Override
    public void onProgress(int current, int total) {
        // Without both images (see the constructor) there is no bar to widen.
        if (leftImage == null || rightImage == null) {
            return;
        }
        final ViewGroup.LayoutParams params = rightImage.getLayoutParams();
        // Multiplying before dividing keeps precision: width 300 with current 2 of total 3 gives
        // 200 px. total must be non-zero.
        params.width = getWidth() * current / total;
        rightImage.setLayoutParams(params);
    }
}
