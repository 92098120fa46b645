/*
 * Drives one ad slot on top of shared services taken from an SDK container, with a per-slot
 * PlaybackController doing the playback work. startAd finds the slot's ad unit, builds the
 * ImageAdView, wires layout clicks and, when needed, HTML callbacks into the container, then tells
 * the controller the ad is loaded and binds the player. Click actions from the layout are turned
 * into controller calls. The layout's start and end values act as a width-to-height ratio for
 * fitting and scaling the view.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.FrameLayout;

class BaseAd {
    private static final String TAG = "com.elvovia.ad.be";
    protected final AdRequester requester;
    private final EventDispatcher dispatcher;
    protected final AdCache cache;
    protected final CustomLayoutView adContainer;
    protected final PlaybackController adController;
    protected final AdCacheStore cacheStore;
    /**
     * Null until startAd runs; from then on it holds the last slot passed in, even when no ad unit
     * was found.
     */
    @Nullable
    protected AdSlot adInfo;
    /**
     * Created only in startAd, so callbacks that use it check for null first.
     */
    protected ImageAdView videoView;
    protected final Context context;
    /**
     * Maps each layout link action to a controller call, passing the int argument through
     * unchanged as the position.
     */
    protected final CustomLayoutView.ClickCallback eventListener = new CustomLayoutView.ClickCallback() {
        public final void onClick(AdResponse.Element.ElementLink link, int i) {
            switch (link.action) {
                case NONE:
                    return;
                case PLAY_IN_FULLSCREEN:
                    adController.handleFullScreen(i);
                    return;
                case REDIRECT:
                    adController.handleClick(i);
                    return;
                case OPEN_URL:
                    // OPEN_URL needs a label, which is what openUrl receives; without one the
                    // click is dropped.
                    if (link.label == null) {
                        return;
                    }
                    adController.openUrl(i, link.label);
                    return;
                case CLOSE:
                    adController.handleClose(i);
                    return;
                case REPLAY:
                    adController.reloadPlayer();
                    return;
                case PAUSE_RESUME:
                    // Ignored until startAd has created the view; otherwise pauses or resumes
                    // according to the view's current paused state.
                    if (videoView == null) return;

                    if (videoView.isPaused()) {
                        adController.resumePlayer();
                    } else {
                        adController.pausePlayer();
                    }
                    return;
                case TOGGLE_SOUND:
                    // Flips the controller's current sound flag, so each press toggles between
                    // muted and audible.
                    adController.setSoundEnabled(!adController.soundEnabled.get());
                    return;
                default:
            }
        }
    };
    final String getAdId() {
        return adController.slotId;
    }

    final boolean isMuted() {
        return !adController.soundEnabled.get();
    }

    /**
     * The wait flag is handed unchanged to onAdLoaded; CustomLayoutAd passes true after an
     * asynchronous load and false from showAd.
     */
    protected final void startAd(AdSlot slot, boolean wait) {
        adInfo = slot;
        AdResponse.Element adElement = AdUtil.findAdUnit(slot.ad,
                adController.slotId);
        // Both the ad unit and its element group are needed; otherwise control falls through to
        // the assertion error at the end.
        if (adInfo != null && adElement != null && adElement.group != null) {
            videoView = new ImageAdView(context, cacheStore, dispatcher, cache,
                    adInfo, adController, adController.getTrackingConfig(), null, false);

            // Stays null when the group has no HTML creative, and initialize then receives null
            // for the HTML callback.
            HtmlAdContent.HtmlAdCallback eventListener = null;
            if (AdHtmlUtil.hasHtmlCreative(adElement.group)) {
                eventListener = new HtmlAdContent.HtmlAdCallback() {
                    public final void onClick() {
                        // A click that arrives before the view exists is reported as an assertion
                        // error at position 0 instead of reaching the controller.
                        if (videoView == null) {
                            adController.reportError(MediaErrorType.ASSERTION_ERROR, 0,
                                    "AdVideoView is null on click timing.");
                            return;
                        }
                        adController.handleClick(videoView.getPosition());
                    }

                    public final void onChoice(int i) {
                        if (videoView == null) {
                            adController.reportError(MediaErrorType.ASSERTION_ERROR, 0,
                                    "AdVideoView is null on answer timing.");
                            return;
                        }
                        adController.sendQuestionnaireAnswer(videoView.getPosition(), i);
                    }

                    public final void onError(Throwable error) {
                        adController.reportError(MediaErrorType.ASSERTION_ERROR, videoView.getPosition(),
                                Log.getStackTraceString(error));
                    }

                    public final void onClose() {
                        if (videoView == null) {
                            adController.reportError(MediaErrorType.ASSERTION_ERROR, 0,
                                    "AdVideoView is null on close timing.");
                            return;
                        }
                        adController.handleClose(videoView.getPosition());
                    }
                };
            }
            // Order matters: the container gets the view and both callbacks before its layout is
            // set, and the controller learns the ad is loaded before the player is bound.
            adContainer.initialize(videoView, slot.ad, eventListener, this.eventListener, null);
            adContainer.setLayout(adElement.group);
            adController.onAdLoaded(adInfo, wait);
            adController.bindPlayer(videoView);
            return;
        }
        adController.reportError(MediaErrorType.ASSERTION_ERROR, 0,TAG + ": no ad found.");
    }

    final void setListener(AdListenerDispatcher listener) {
        adController.setListener(listener);
    }

    // Fits the ad view into the given size keeping the layout's aspect ratio, centered.
    final void layoutForAspect(int width, int height) {
        AdResponse.Element.ElementGroup group = adContainer.layout;
        if (group == null) return;
        // Compares the ratios by cross-multiplying, so no division happens. With start 9, end 16
        // and a 1000x1000 box, 9000 < 16000, giving width 9*1000/16 = 562 and height 1000; gravity
        // 17 is Gravity.CENTER.
        if (group.start * height < group.end * width) {
            adContainer.setLayoutParams(new FrameLayout.LayoutParams(group.start * height / group.end, height, 17));
        } else {
            // The box is relatively taller than the layout, so the width is kept: start 16, end 9
            // in 1000x1000 gives height 9*1000/16 = 562.
            adContainer.setLayoutParams(new FrameLayout.LayoutParams(width, group.end * width / group.start, 17));
        }
    }

    final void setSoundEnabled(boolean enabled) {
        adController.applySound(enabled);
    }
    final FiveAdState getState() {
        return adController.getState();
    }

    /**
     * Returns the height matching the given width under the layout ratio, or 0 unless the state is
     * SHOWING or LOADED and a layout exists. With start 16, end 9, width 320 gives 180, truncated
     * by integer division.
     */
    final int scaleWidth(int width) {
        AdResponse.Element.ElementGroup group = adContainer.layout;
        // && binds tighter than ||, so this reads as (neither SHOWING nor LOADED) or no layout.
        if (adController.getState() != FiveAdState.SHOWING && adController.getState() != FiveAdState.LOADED || group == null) {
            return 0;
        }
        return width * group.end / group.start;
    }

    /**
     * Returns the width matching the given height: with start 16 and end 9, a height of 180 gives
     * 320. The same state and layout rule returns 0.
     */
    final int scaleHeight(int height) {
        AdResponse.Element.ElementGroup group = adContainer.layout;
        if (adController.getState() != FiveAdState.SHOWING && adController.getState() != FiveAdState.LOADED || group == null) {
            return 0;
        }
        return height * group.start / group.end;
    }

    /**
     * Services come from the shared container; only the PlaybackController is created here, one
     * per ad and bound to this slot id.
     */
    BaseAd(Context context, String slotId, CustomLayoutView adContainer,
           AdSdkContainer sdkContainer) {
        this.context = context;
        this.adContainer = adContainer;
        this.cacheStore = sdkContainer.fileStorage;
        this.dispatcher = sdkContainer.eventDispatcher;
        this.requester = sdkContainer.requestController;
        this.cache = sdkContainer.sessionStore;
        this.adController = new PlaybackController(
                context, cache, slotId,
                adContainer, sdkContainer.adRequestHandler,
                sdkContainer.urlBuilder, sdkContainer.requestController,
                sdkContainer.resourceLoader, sdkContainer.lastError,
                sdkContainer.registered) {
            // After a view-through the views are laid out again at the container's current size,
            // but only when a movie view exists.
            @Override
            public void onViewThrough(final int position) {
                // The controller's own view-through handling runs first; the re-layout uses the
                // movie view's position and the container's current width and height.
                super.onViewThrough(position);

                CustomLayoutView adView = BaseAd.this.adContainer;
                if (adView.movieView != null) {
                    adView.layoutViews(adView.movieView.getPosition(), adView.getWidth(), adView.getHeight());
                }
            }
        };

    }

    final CustomLayoutView getAdView() {
        return adContainer;
    }
}
