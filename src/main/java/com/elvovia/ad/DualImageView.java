/*
 * Builds a horizontal progress bar from two images: the second fills the whole view as the
 * background, and the first lies over it at a width proportional to progress. When either image
 * cannot be created the view stays empty and progress updates do nothing.
 */
package com.elvovia.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class DualImageView extends FrameLayout implements ProgressListener {
    private final AdResponse.Element.ElementPair imageSet;
    private final ImageView backgroundImage;
    private final ImageView progressImage;

    DualImageView(Context context, AdCache cache, AdResponse.Element.ElementPair images) {
        super(context);
        imageSet = images;
        backgroundImage = ViewUtils.createImageView(context, cache, images.second);
        progressImage = ViewUtils.createImageView(context, cache, images.first);
        // Neither image is added unless both were created.
        if (backgroundImage == null || progressImage == null) {
            return;
        }
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        progressImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(backgroundImage, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // The progress image starts at zero width, so no progress shows before the first update.
        final LayoutParams progressParams = new LayoutParams(
                0, LayoutParams.MATCH_PARENT);
        addView(progressImage, progressParams);
    }

    @Override
    public void onProgress(int current, int total) {
        // Without both images (see the constructor) there is no bar to widen.
        if (backgroundImage == null || progressImage == null) {
            return;
        }
        final ViewGroup.LayoutParams params = progressImage.getLayoutParams();
        // The multiplication comes first to keep precision: a 300-pixel view at 250 of 1000 gives
        // a width of 75.
        params.width = getWidth() * current / total;
        progressImage.setLayoutParams(params);
    }
}
