/*
 * Extends AdView for content described by an ExpandedConfig, so portrait and landscape share one
 * generated element group. After the base class rebuilds its overlays, each layout pass replaces a
 * full-size image from the config's link on the stage root. It also stacks the configured action
 * buttons in a vertical column centered on the view. That column is registered with the base class
 * as an ALWAYS element, so the next pass of the base layout removes it before a new one is built.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;
import com.elvovia.ad.AdResponse.*;
import com.elvovia.ad.AdResponse.Element.*;
import com.elvovia.ad.AdResponse.Presentation.*;

/**
 * This renders the static ad.
 *
 * In this class, "stage root" is the root container of the playback screen.
 */
class StaticAdView extends AdView {
    private static final String logTag = StaticAdView.class.toString();

    private final Activity activity;
    private final ImageAdView container; // stage root
    private final ScreenInfo screenMetrics;
    private final AdCache cache;
    private final FullScreenAd fullScreenAd;
    private final ExpandedConfig adContent;
    private final AdManifestState adConfig;

    private final Map<View, ButtonVisibility> elementViews = new HashMap<>();
    
    @Nullable
    private PlaybackControlView controlBar = null;

    @Nullable
    private ImageView imageView = null;

    StaticAdView(
            Activity activity,
            AdCache cache,
            ImageAdView container, // stage root
            AdSlot adData,
            FullScreenAd fullScreenAd,
            ExpandedConfig adContent,
            ScreenInfo screenMetrics,
            ViewListenerHolder playerHolder,
            CustomLayoutView.ClickCallback clickCallback,
            SwipeDismissListener.SwipeCallback swipeCallback) {
        // Settings are derived from the expanded config and the manifest, so portrait and
        // landscape share one element group. No HTML event listener is passed.
        super(activity,
                cache,
                container,
                adData,
                fullScreenAd,
                new AdSettings(adContent, adData.ad),
                screenMetrics,
                playerHolder,
                null /* htmlCallback */,
                clickCallback,
                swipeCallback
        );

        // Kept here because the matching fields in AdView are private.
        this.activity = activity;
        this.cache = cache;
        this.container = container;
        this.fullScreenAd = fullScreenAd;
        this.adContent = adContent;
        this.screenMetrics = screenMetrics;
        this.adConfig = adData.ad;
    }

    @Override
    final void clearViews() {
        // Also detaches the stage-root image that layoutContent added.
        super.clearViews();

        ViewUtils.removeFromParent(this.imageView);
        this.imageView = null;
    }

    @Override
    protected final void layoutContent() {
        // The base overlays are rebuilt first, and this method then adds the image and the action
        // column.
        super.layoutContent();

        ViewHelper.removeAll(this.elementViews.keySet());

        // The image view is cleared on every pass, so a new one is decoded and added each time a
        // link is present.
        ViewUtils.removeFromParent(this.imageView);
        this.imageView = null;

        // Replaces the listener the base class just set with one that has the same tap handling.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    StaticAdView.this.handleTap();
                } catch (Throwable t) {
                    ErrorReporter.reportError(t);
                }
            }
        });

        if (this.adContent.link != null) {

            // Create ImageView only if it's required and does not exist

            if (this.imageView == null) {
                // A null result means the cached content is unavailable, and the image is skipped.
                String imageSrc = AdUtil.getContentUrl(this.cache, this.adContent.link);
                if (imageSrc != null) {
                    this.imageView = new ImageView(this.activity);
                    Bitmap bitmap = BitmapFactory.decodeFile(imageSrc);
                    this.imageView.setImageBitmap(bitmap);
                    // Added to the stage root rather than to this view, which is why clearViews
                    // and each pass must detach it explicitly.
                    this.container.addView(this.imageView,
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        }

        // Show action buttons if there are any

        if (this.adContent.actions != null && this.adContent.actions.size() > 0) {
            // Every button is sized from the same orientation and screen width.
            int orientation = this.screenMetrics.getOrientation();
            final int stageRootWidth = this.screenMetrics.getWidth();

            LinearLayout actionButtonsContainer = new LinearLayout(this.activity /* context */);
            actionButtonsContainer.setOrientation(LinearLayout.VERTICAL);

            for (final ButtonAction button : this.adContent.actions) {

                View v = ViewHelper.createView(this.activity, this.cache, button.content);

                if (v != null) {
                    // Each button is sized from its own size spec with the shared orientation and
                    // width.
                    FrameLayout.LayoutParams layout = ViewHelper.sizedLayoutParams(orientation, button.size, stageRootWidth);

                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public final void onClick(View clickedView) {
                            try {
                                // Action values other than these three do nothing on click.
                                switch (button.action) {
                                    case EXIT_FULL_SCREEN:
                                        StaticAdView.this.fullScreenAd.exitFullScreen();
                                        break;
                                    case REPLAY:
                                        StaticAdView.this.fullScreenAd.replay();
                                        break;
                                    case REDIRECT:
                                        // Passes the config's hidden flag, which AdSettings also
                                        // uses as its muted value.
                                        StaticAdView.this.fullScreenAd.pauseAndWatch(StaticAdView.this.adContent.hidden);
                                        break;
                                }
                            } catch (Throwable t) {
                                ErrorReporter.reportError(t);
                            }
                        }
                    });

                    // Only the computed width and height carry over into the column; the
                    // FrameLayout gravity is not used.
                    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(layout.width, layout.height);

                    actionButtonsContainer.addView(v, ll);
                }
            }

            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ViewHelper.applyGravity(layout, ButtonPosition.MIDDLE_CENTER);

            // Using ALWAYS means the column is added right away and is recorded for removal on the
            // next base layout pass.
            this.addElement(actionButtonsContainer, layout, ButtonVisibility.ALWAYS);
        }
    }
}
