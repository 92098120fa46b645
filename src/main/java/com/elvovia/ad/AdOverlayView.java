/*
 * Adds an icon and a countdown text on top of the video of an ImageAdView, makes taps act on the
 * serving block's state config, and builds an end card when playback ends. execute installs the
 * tap handler in tapHandlerRef. setRenderHandler and onStart attach the overlay views, onFrame
 * refreshes the countdown, and onComplete removes the overlays before any end card is shown.
 * tapPaused is shared between taps and is only changed under tapLock. iconView and countdownView
 * are rebuilt whenever they are null or detached.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * overlays OSD consisting of icon and countdown
 */

class AdOverlayView extends ImageAdView {

    @Override
    final void execute() {
        // The base class runs first; the tap handler is published only after that.
        super.execute();

        // tap handler: acts according to the state config of the serving block
        final VideoPlayerView.TapHandler tapHandler = new VideoPlayerView.TapHandler() {
            // A tap does nothing unless a block is serving, the format's sub-element and its state
            // config exist, and the position has reached the config's delay.
            @Override
            public final void onTapped() {
                // find the gallery block that is serving now
                final AdResponse.Element galleryBlock = playbackController.findAdBlock();
                if (galleryBlock == null) {
                    return;
                }

                // One position is read per tap and used for both the delay check and the click.
                final int currentPos = getPosition();
                // choose the state config depending on the ad format
                final AdResponse.Element.ElementStateConfig stateConfig;
                // The format picks which sub-element's state config applies; for example, IN_FEED
                // uses video.state. If that sub-element is missing, or the format is not listed,
                // the tap is ignored.
                switch (adData.format) {
                    case BOUNCE:
                        if (galleryBlock.text == null) { return; }
                        stateConfig = galleryBlock.text.state;
                        break;
                    case INTERSTITIAL_LANDSCAPE:
                        if (galleryBlock.html == null) { return; }
                        stateConfig = galleryBlock.html.state;
                        break;
                    case INTERSTITIAL_PORTRAIT:
                        if (galleryBlock.image == null) { return; }
                        stateConfig = galleryBlock.image.state;
                        break;
                    case IN_FEED:
                        if (galleryBlock.video == null) { return; }
                        stateConfig = galleryBlock.video.state;
                        break;
                    case W320_H180:
                        if (galleryBlock.countCircle == null) { return; }
                        stateConfig = galleryBlock.countCircle.state;
                        break;
                    case W300_H250:
                        if (galleryBlock.progressBar == null) { return; }
                        stateConfig = galleryBlock.progressBar.state;
                        break;
                    default:
                        // unknown format: nothing to do
                        return;
                }
                if (stateConfig == null) { return; }
                // The delay is in the same unit as getPosition; with a delay of 3000, a tap at
                // 2500 is ignored and a tap at 3000 is handled.
                if (currentPos < stateConfig.delay) { return; }
                boolean toPlay = false, toPause = false;

                switch (stateConfig.state) {
                    case REDIRECT:
                        // The click gets the position at which the tap happened.
                        playbackController.handleClick(currentPos);
                        break;

                    case PAUSE_RESUME:
                        synchronized (tapLock) {
                            // Taps are ignored unless isFlagged() is true and isReleased() is
                            // false.
                            if (!isFlagged() || isReleased()) {
                                return;
                            }
                            // tapPaused must agree with the real state: true only when not playing.
                            // On a mismatch the tap is dropped and tapPaused is left unchanged.
                            if (tapPaused == isPlayingState()) {
                                return;
                            }
                            // The flag is flipped first, and the action is then chosen from the
                            // live playing state, so a playing player is paused and a stopped one
                            // is resumed.
                            tapPaused = !tapPaused;
                            if (isPlayingState()) {
                                toPause = true;
                            } else {
                                toPlay = true;
                            }
                        }
                        // The player is paused or resumed after tapLock is released; only the
                        // decision is taken under the lock. setPaused keeps the visibility check of
                        // onFrame from resuming a tapped pause.
                        if (toPlay || toPause) {
                            setPaused(toPause);
                        }
                        break;

                    case TOGGLE_SOUND:
                        // Sound is flipped from its current value on each tap.
                        playbackController.setSoundEnabled(!playbackController.soundEnabled.get());
                        break;

                    case NONE:
                    default:
                        break;
                }
            }
        };
        // The handler is stored only as a reference; the player calls it on a tap.
        tapHandlerRef.set(tapHandler);
    }

    // adds the icon and countdown views where the alignment asks for them and they are not attached
    private void addOverlayViews() {
        // There are five slots, indexed by Corner.value, that count the views placed in each
        // corner during this call. A second view in the same corner gets index 1, so
        // createLayoutParams can offset it. Only views created in this call are counted.
        int[] overlayViewCounter = {0, 0, 0, 0, 0};
        final AdResponse.Element galleryBlock = playbackController.findAdBlock();
        // Without a serving block or its alignment, no overlay is added.
        if (galleryBlock == null || galleryBlock.alignment == null) {
            return;
        }
        final AdResponse.Element.ElementAlignment alignment = galleryBlock.alignment;
        // The icon size comes from the portrait size, and that same size is passed when placing
        // the countdown.
        final int iconSize = ViewUtils.computeSize(
                adData.portraitSize.width,
                adData.portraitSize.height);
        // Positions are computed against the in-feed size.
        final int rootWidth = adData.inFeedSize.width, rootHeight = adData.inFeedSize.height;

        // The horizontal corner places the icon and the vertical corner places the countdown; NONE
        // leaves that view out.
        if (alignment.horizontal != AdResponse.Element.Corner.NONE) {
            // A view that already exists and is attached is kept, so repeated calls from
            // setRenderHandler and onStart do not add duplicates.
            if (iconView == null || iconView.getParent() == null) {
                iconView = ViewUtils.createIconView(context);
                addView(iconView, ViewUtils.createLayoutParams(alignment.horizontal, iconSize,
                        overlayViewCounter[alignment.horizontal.value]++, rootWidth, rootHeight));
            }
        }
        if (alignment.vertical != AdResponse.Element.Corner.NONE) {
            if (countdownView == null || countdownView.getParent() == null) {
                countdownView = ViewUtils.createCountdownView(context, rootWidth, rootHeight);
                addView(countdownView, ViewUtils.createLayoutParams(alignment.vertical, iconSize,
                        overlayViewCounter[alignment.vertical.value]++, rootWidth, rootHeight));
            }
        }
    }

    @Override
    public final void onComplete(VideoPlayerView sender) {
        // Overlays are removed before the end card is shown, and the base class completion runs
        // last.
        removeOverlayViews();

        final AdResponse.Element galleryBlock = playbackController.findAdBlock();
        AdContainer adContainer = null;
        // An end card is built only when the movie has a loop mode that is not one of the two
        // replay modes.
        if (galleryBlock != null && galleryBlock.movie != null &&
                galleryBlock.movie.loopMode != AdResponse.Element.LoopMode.REPLAY_WITH_BEACON &&
                galleryBlock.movie.loopMode != AdResponse.Element.LoopMode.REPLAY_WITHOUT_BEACON) {
            // re-create the end card
            switch (adData.format) {
                // All six formats take the same path; any other format gets no end card.
                case BOUNCE:
                case INTERSTITIAL_LANDSCAPE:
                case INTERSTITIAL_PORTRAIT:
                case IN_FEED:
                case W320_H180:
                case W300_H250:
                    // anchorMode picks the end card type, and each type is built only when its
                    // data (text, assets or size) is present.
                    switch (galleryBlock.movie.anchorMode) {
                        case OS_PROMPT:
                            if (galleryBlock.movie.text != null) {
                                adContainer = new InstallConfirmDialog(context,
                                        this,
                                        playbackController, galleryBlock.movie.text);
                            }
                            break;
                        case HTML_PROMPT:
                            if (galleryBlock.movie.assets != null) {
                                adContainer = new HtmlAdContent(context,
                                        imageCache, adData,
                                        this, rootView, overlayContainer,
                                        playbackController,
                                        galleryBlock.movie.assets);
                            }
                            break;
                        case LAST_FRAME:
                            if (galleryBlock.movie.size != null) {
                                adContainer = new ImageAdContent(context,
                                        imageCache, adData,
                                        this, rootView, overlayContainer,
                                        playbackController,
                                        galleryBlock.movie.size);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        if (adContainer != null) {
            // The card is stored on the controller before prepare and show are called.
            playbackController.endCard = adContainer;
            adContainer.prepare();
            adContainer.show();
        }

        // jump to super class'es on complete processing
        super.onComplete(sender);
    }

    /**
     * Nulling both references makes addOverlayViews build fresh views next time.
     */
    private void removeOverlayViews() {
        ViewUtils.removeFromParent(iconView);
        iconView = null;
        ViewUtils.removeFromParent(countdownView);
        countdownView = null;
    }

    @Override
    final void setRenderHandler(final VideoPlayerView.RenderHandler renderHandler) {
        // Overlays are attached before the base class installs the render handler.
        addOverlayViews();
        super.setRenderHandler(renderHandler);
    }

    @Override
    public final void onStart(VideoPlayerView sender) {
        // Removing first forces fresh overlay views at every start, even if old ones are still
        // attached.
        removeOverlayViews();

        addOverlayViews();
        // jump to super
        super.onStart(sender);
    }

    @Override
    public final void onFrame(VideoPlayerView sender) {
        final int currentPos = getPosition();
        try {
            if (countdownView != null) {
                // This is the remaining time in the unit of getPosition, shown in whole seconds
                // rounded up.
                int diff = this.duration - currentPos;
                // The text stays empty above 5000. Some values: a remaining time of 5000 shows
                // "6", 4200 shows "5", 0 shows "1", -500 shows "1", and -1500 shows "0".
                countdownView.setText(diff > 5000 ? "" : "" + (diff / 1000 + 1));
            }
        } catch(IllegalStateException ex) {
        }

        // jump to super
        super.onFrame(sender);
    }

    AdOverlayView(@NonNull Context context, AdCacheStore cacheStore, EventDispatcher dispatcher, @NonNull AdCache cache,
                  @NonNull AdSlot adData, AdConfig.ImpressionConfig impressionConfig,
                  @NonNull final FrameLayout parent, @NonNull AdController playbackController) {
        // The crop spec is built from the in-feed, bounce and portrait sizes, in that order, and
        // the portrait height is the maximum height.
        super(context, cacheStore, dispatcher, cache, adData,
                playbackController, impressionConfig,
                new VideoPlayerView.CropSpec(adData.inFeedSize.width, adData.inFeedSize.height,
                        adData.bounceSize.width, adData.bounceSize.height,
                        adData.portraitSize.width, adData.portraitSize.height /* max height */),
                true);

        // This container is passed to the HTML and image end cards.
        this.overlayContainer = parent;
        this.playbackController = playbackController;
    }

    /// mutex for tapPaused
    private final Object tapLock = new Object();
    // toggled by PAUSE_RESUME taps
    private boolean tapPaused = false;

    /// impl: view hierarchy references, mutex
    // root view of the ad container: strongly typed reference
    private final FrameLayout rootView = this;
    // container passed on to the end cards
    private final FrameLayout overlayContainer;
    // ad playback controller
    private final AdController playbackController;
    // the icon ImageView placed by the block's alignment.  Child of rootView.
    @Nullable
    private ImageView iconView;
    // the countdown timer placed by the block's alignment.  Child of rootView.
    @Nullable
    private TextView countdownView;

    private final static String TAG3 = AdOverlayView.class.getName();
}
