/*
 * Renders a full-screen ad as a CustomLayoutView with ad content, an optional background thumbnail
 * and overlaid controls such as close, redirect and play/pause buttons and a playback control bar.
 * AdSettings turns four config shapes into one set of fields that the view reads. initView
 * connects the content view to the player and listener holder, adds the thumbnail and content
 * view, then builds the overlays. onMeasure picks the portrait or landscape element group from the
 * measured shape, fits the content view to that group's ratio and rebuilds the overlays. Every
 * overlay is recorded in elementViews with its visibility rule, and handleTap uses that map to
 * show or hide tap-triggered elements.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.elvovia.ad.AdResponse.*;
import com.elvovia.ad.AdResponse.Element.*;
import com.elvovia.ad.AdResponse.Presentation.*;

/**
 * This renders the ad, its decorations and some regular UI elements that should be placed above
 * the ad.
 */
class AdView extends FrameLayout implements Cancelable, ProgressListener {
    /**
     * One immutable view of the four config shapes. ButtonPlacementConfig and ExpandedConfig get
     * a generated element group. ScreenConfig and CollapsedConfig supply their own, and landscape
     * falls back to portrait. Fallbacks reuse the same reference, which onMeasure and initView
     * compare by identity.
     */
    static final class AdSettings {
        @NonNull
        final OrientationMode orientation;
        @NonNull
        final Boolean autoPlay;
        @NonNull
        final Boolean muted;

        @Nullable
        final RedirectMode tapAction;
        /**
         * handleTap switches on this value, and a null value makes taps do nothing.
         */
        @Nullable
        final ExitFullScreenMode tapMode;
        @Nullable
        final ButtonStyle displayElements;

        @Nullable
        final ButtonPlacement closeButton;
        @Nullable
        final ReplayOption redirectButton;
        @Nullable
        final ReplayConfig playPauseButton;

        @Nullable
        final PauseToggleConfig controlBarConfig;

        /**
         * onMeasure uses this group when the measured width is not greater than the height, and
         * landscapeSize otherwise.
         */
        @NonNull
        final ElementGroup portraitSize;
        @NonNull
        final ElementGroup landscapeSize;

        /**
         * When non-null, initView adds the thumbnail view; the landscape link is compared to it by
         * reference so one decoded bitmap can serve both orientations.
         */
        @Nullable
        final Link portraitImage;
        @Nullable
        final Link landscapeImage;

        /**
         * Builds a group holding one movie element sized from the ad source's start and end. A tap
         * region with the same values is added only when a mode is given that is neither NONE nor
         * DISPLAY_ELEMENTS. Modes other than PAUSE_RESUME and REDIRECT give that region a null
         * action.
         */
        private static ElementGroup buildElementConfig(RedirectMode redirectMode, AdManifestState adManifestState) {
            ElementGroup grp = new ElementGroup();
            // start and end hold the source width and height, which onMeasure treats as the aspect
            // ratio: a 1280 by 720 source gives start 1280 and end 720.
            grp.start = adManifestState.manifest.adSource.width;
            grp.end = adManifestState.manifest.adSource.height;
            if (redirectMode != null && redirectMode != RedirectMode.NONE && redirectMode != RedirectMode.DISPLAY_ELEMENTS) {
                grp.links = new ArrayList<>();
                ElementLink e = new ElementLink();
                ElementAction ea;
                switch (redirectMode) {
                    case PAUSE_RESUME:
                        ea = ElementAction.PAUSE_RESUME;
                        break;
                    case REDIRECT:
                        ea = ElementAction.REDIRECT;
                        break;
                    default:
                        ea = null;
                        break;
                }
                e.action = ea;
                e.x = 0;
                e.y = 0;
                e.width = grp.start;
                e.height = grp.end;
                e.radius = 1;

                grp.links.add(e);
            }
            grp.elements = new ArrayList<>();
            ElementLayout el = new ElementLayout();
            el.definition = new ElementDefinition();
            el.definition.kind = ElementKind.MOVIE;
            el.definition.key = new ElementKeyHolder();
            el.definition.key.key = null;
            el.x = 0;
            el.y = 0;
            el.width = grp.start;
            el.height = grp.end;
            el.zIndex = 1;

            grp.elements.add(el);

            return grp;
        }

        /**
         * The element group is generated from the manifest instead of read from the config, and no
         * play/pause button is set.
         */
        AdSettings(
                ButtonPlacementConfig config,
                AdManifestState adManifestState) {
            this.orientation = config.orientation;
            this.autoPlay = config.enabled;
            this.muted = config.hidden;

            this.tapAction = config.redirectMode;
            this.tapMode = config.exitFullScreenMode;
            this.displayElements = config.buttonStyle;

            this.closeButton = config.placement;
            this.redirectButton = config.replayOption;
            this.playPauseButton = null;

            this.controlBarConfig = config.pauseToggle;

            // portraitSize and landscapeSize are the same
            this.portraitSize = buildElementConfig(config.redirectMode, adManifestState);
            this.landscapeSize = this.portraitSize;
            this.portraitImage = null;
            this.landscapeImage = null;
        }

        /**
         * Same mapping as the ButtonPlacementConfig constructor, with the group generated from the
         * manifest.
         */
        AdSettings(
                ExpandedConfig config,
                AdManifestState adManifestState) {
            this.orientation = config.orientation;
            this.autoPlay = config.enabled;
            this.muted = config.hidden;

            this.tapAction = config.redirectMode;
            this.tapMode = config.exitFullScreenMode;
            this.displayElements = config.buttonStyle;

            this.closeButton = config.placement;
            this.redirectButton = config.replayOption;
            this.playPauseButton = null;

            this.controlBarConfig = config.pauseToggle;

            // portraitSize and landscapeSize are the same
            this.portraitSize = buildElementConfig(config.redirectMode, adManifestState);
            this.landscapeSize = this.portraitSize;
            this.portraitImage = null;
            this.landscapeImage = null;
        }

        /**
         * The only constructor that sets playPauseButton, taken from the config's replay config.
         */
        AdSettings(ScreenConfig screenConfig) {
            this.orientation = screenConfig.orientation;
            this.autoPlay = screenConfig.enabled;
            this.muted = screenConfig.hidden;

            this.tapAction = screenConfig.redirectMode;
            this.tapMode = screenConfig.exitFullScreenMode;
            this.displayElements = screenConfig.buttonStyle;

            this.closeButton = screenConfig.placement;
            this.redirectButton = screenConfig.replayOption;
            this.playPauseButton = screenConfig.replayConfig;

            this.controlBarConfig = screenConfig.pauseToggle;

            this.portraitSize = screenConfig.group;
            if (screenConfig.secondaryGroup != null) {
                this.landscapeSize = screenConfig.secondaryGroup;
            } else {
                this.landscapeSize = screenConfig.group;
            }

            this.portraitImage = screenConfig.link;
            if (screenConfig.secondaryLink != null) {
                this.landscapeImage = screenConfig.secondaryLink;
            } else {
                this.landscapeImage = screenConfig.link;
            }
        }

        /**
         * Like the ScreenConfig constructor but with no play/pause button.
         */
        AdSettings(CollapsedConfig config) {
            this.orientation = config.orientation;
            this.autoPlay = config.enabled;
            this.muted = config.hidden;

            this.tapAction = config.redirectMode;
            this.tapMode = config.exitFullScreenMode;
            this.displayElements = config.buttonStyle;

            this.closeButton = config.placement;
            this.redirectButton = config.replayOption;
            this.playPauseButton = null;

            this.controlBarConfig = config.pauseToggle;

            this.portraitSize = config.group;
            if (config.secondaryGroup != null) {
                this.landscapeSize = config.secondaryGroup;
            } else {
                this.landscapeSize = config.group;
            }

            this.portraitImage = config.link;
            if (config.secondaryLink != null) {
                this.landscapeImage = config.secondaryLink;
            } else {
                this.landscapeImage = config.link;
            }
        }
    };

    private static final String logTag = AdView.class.toString();

    private final Activity activity;
    private final ImageAdView player;
    private final AdSlot adInfo;
    private final FullScreenAd fullScreenAd;
    private final ScreenInfo screenMetrics;
    private final AdCache cache;
    /**
     * Holds every overlay added through addElement together with its visibility rule;
     * layoutContent passes these keys to ViewHelper.removeAll before it rebuilds them.
     */
    private final Map<View, ButtonVisibility> elementViews = new HashMap<>();
    private final ViewListenerHolder playerHolder;
    private final AdSettings settings;
    private final SwipeDismissListener.SwipeCallback swipeCallback;

    @Nullable
    private PlaybackControlView controlBar = null;
    @Nullable private View playButton;
    @Nullable private View pauseButton;
    @Nullable private FrameLayout controlContainer = null;
    /**
     * Shared by the play and pause buttons, and only one of them sits in controlContainer at a
     * time.
     */
    private final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    private final CustomLayoutView videoView;
    private final ImageView thumbnailView;

    @Nullable
    private HtmlAdContent.HtmlAdCallback htmlCallback;

    private CustomLayoutView.ClickCallback clickCallback;

    /**
     * Decoded lazily by initView and reused for the other orientation when both orientations use
     * the same Link.
     */
    private Bitmap portraitBitmap;
    private Bitmap landscapeBitmap;

    /**
     * Last measure specs seen by onMeasure; they start at 0, and the layout work runs only when a
     * spec differs from the stored one.
     */
    private int measuredWidth;
    private int measuredHeight;

    /**
     * Adds thumbnailView and videoView as children, so it may run only once per instance; a second
     * call would add views that already have a parent, which Android rejects.
     */
    final void initView() {
        this.videoView.eventHandler = this;
        // The swipe callback is passed only when autoPlay is true, and null otherwise.
        this.videoView.initialize(this.player, this.adInfo.ad, this.htmlCallback, this.clickCallback, this.settings.autoPlay ? this.swipeCallback : null);
        // The listener holder now forwards player events to the content view.
        this.playerHolder.setListener(this.videoView);

        if (this.settings.portraitImage != null) {
            // movie is in front of the thumbnail (background) image
            addView(this.thumbnailView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));

            ImageView thumbnailView = this.thumbnailView;
            Bitmap bitmap;
            // Before the first layout both sizes are 0, and 0 > 0 is false, so the portrait bitmap
            // is chosen.
            if (this.getWidth() > this.getHeight()) {
                if (this.landscapeBitmap == null) {
                    // Links are compared by reference, and the AdSettings fallback makes them the
                    // same object when no secondary link exists, so the bitmap is decoded only
                    // once.
                    if (this.portraitBitmap != null && this.settings.portraitImage == this.settings.landscapeImage) {
                        this.landscapeBitmap = this.portraitBitmap;
                    } else {
                        this.landscapeBitmap = ViewUtils.loadBitmap(this.cache, this.settings.landscapeImage);
                    }
                }
                bitmap = this.landscapeBitmap;
            } else {
                if (this.portraitBitmap == null) {
                    if (this.landscapeBitmap != null && this.settings.portraitImage == this.settings.landscapeImage) {
                        this.portraitBitmap = this.landscapeBitmap;
                    } else {
                        this.portraitBitmap = ViewUtils.loadBitmap(this.cache, this.settings.portraitImage);
                    }
                }
                bitmap = this.portraitBitmap;
            }

            thumbnailView.setImageBitmap(bitmap);
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Starts at zero size; onMeasure later sets the real size from the element group's ratio.
        addView(this.videoView, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));

        // Overlays are added after the content view, so FrameLayout draws them on top of it.
        layoutContent();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Raw specs are compared, so a change in measure mode alone also triggers the rework.
            if (this.measuredWidth != widthMeasureSpec || this.measuredHeight != heightMeasureSpec) {
                this.measuredWidth = widthMeasureSpec;
                this.measuredHeight = heightMeasureSpec;

                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                int height = View.MeasureSpec.getSize(heightMeasureSpec);

                ElementGroup config = this.videoView.layout;
                // A square view counts as portrait, because only a width strictly greater than the
                // height selects landscape.
                ElementGroup newConfig = width > height ? this.settings.landscapeSize : this.settings.portraitSize;
                // Groups are compared by identity, so setLayout runs only when the shared or
                // fallback reference actually changes.
                if (config != newConfig) {
                    this.videoView.setLayout(newConfig);
                }

                // Fit the movie view into this view, keeping the layout's start:end ratio.
                CustomLayoutView view = this.videoView;
                ElementGroup movieLayout = view.layout;
                FrameLayout.LayoutParams layout;
                if (movieLayout == null) {
                    layout = new FrameLayout.LayoutParams(0, 0);
                } else if (movieLayout.end * width < movieLayout.start * height) {
                    layout = new FrameLayout.LayoutParams(width, width * movieLayout.end / movieLayout.start, Gravity.CENTER);
                } else {
                    layout = new FrameLayout.LayoutParams(height * movieLayout.start / movieLayout.end, height, Gravity.CENTER);
                }
                view.setLayoutParams(layout);

                // Overlay sizes depend on screen metrics, so they are rebuilt whenever the spec
                // changes.
                this.layoutContent();
            }
        } catch (Throwable t) {
            // The error is reported and swallowed so that super.onMeasure still runs; skipping it
            // would break the measure contract that requires a measured dimension to be set.
            ErrorReporter.reportError(t);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Expects position in the same unit as the control bar's durationMs.
     */
    final void updateProgress(int position) {
        if (this.controlBar != null) {
            if (!this.controlBar.seeking) {
                // ユーザーがシークしている時にシーク位置が変わるのは気持ち悪いので、変わらないようにする。
                this.controlBar.seekBar.setProgress(this.controlBar.seekBar.getMax() * position / this.controlBar.durationMs);
            }

            this.controlBar.positionLabel.setText(PlaybackControlView.formatTime(position));

            // Icons are recomputed on every tick, and a null icon leaves the current image in
            // place.
            for (Pair<Object, ImageView> cv : this.controlBar.controlViews) {
                Bitmap bitmap = this.controlBar.iconFor(cv.first);
                if (bitmap != null) {
                    cv.second.setImageBitmap(bitmap);
                }
            }
        }
        // Called on every progress tick, so the play/pause button follows pause-state changes from
        // any source.
        this.updatePlayPauseButton();
    }

    final void handleTap() {
        // A null tap mode means taps are ignored.
        if (this.settings.tapMode == null) {
            return;
        }
        switch (this.settings.tapMode) {
            case REDIRECT:
                this.fullScreenAd.pauseAndWatch(this.settings.muted);
                break;
            case DISPLAY_ELEMENTS:
                // Works as a toggle: if any ON_TAP element is currently attached to a parent, all
                // ON_TAP elements are faded out; otherwise ViewHelper.handleTap is called for
                // every recorded element.
                boolean anyElementIsOnScreen = false;
                for (Map.Entry<View, ButtonVisibility> v : this.elementViews.entrySet()) {
                    if (v.getValue() == ButtonVisibility.ON_TAP && v.getKey().getParent() != null) {
                        anyElementIsOnScreen = true;
                        break;
                    }
                }
                if (anyElementIsOnScreen) {
                    // Hide the elements shown on tap.
                    for (Map.Entry<View, ButtonVisibility> v : this.elementViews.entrySet()) {
                        if (v.getValue() == ButtonVisibility.ON_TAP) {
                            ViewHelper.fadeOut(v.getKey(), 0);
                        }
                    }
                } else {
                    for (View v : this.elementViews.keySet()) {
                        ViewHelper.handleTap(this.elementViews, v, this, this.settings.displayElements);
                    }
                }
                break;
            case PAUSE_RESUME:
                // Pause and resume are routed through the full-screen ad, not through the player
                // directly.
                this.fullScreenAd.togglePlayback();
                break;
            case NONE:
                break;
        }
    }

    /**
     * Rebuilds all overlays from the settings; it runs from initView, onMeasure, refresh and
     * reloadLayout.
     */
    protected void layoutContent() {
        // Clears the overlays from the previous pass so that repeated calls do not stack duplicate
        // views.
        ViewHelper.removeAll(this.elementViews.keySet());

        // A tap anywhere on the view goes to handleTap; errors are reported so a failing handler
        // does not propagate out of the click dispatch.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    AdView.this.handleTap();
                } catch (Throwable t) {
                    ErrorReporter.reportError(t);
                }
            }
        });

        if (this.settings.closeButton != null) {
            final ButtonPlacement button = this.settings.closeButton;
            // createView can return null, and in that case the button is skipped.
            View v = ViewHelper.createView(this.activity, this.cache, button.content);
            if (v != null) {
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        try {
                            AdView.this.fullScreenAd.exitFullScreen();
                        } catch (Throwable t) {
                            ErrorReporter.reportError(t);
                        }
                    }
                });

                this.addPositionedElement(v, button.size, button.position, button.kind);
            }
        }
        if (this.settings.redirectButton != null) {
            final ReplayOption button = this.settings.redirectButton;
            View v = ViewHelper.createView(this.activity, this.cache, button.content);
            if (v != null) {
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        try {
                            // Passes the configured muted flag along when switching to watching
                            // the ad.
                            AdView.this.fullScreenAd.pauseAndWatch(AdView.this.settings.muted);
                        } catch (Throwable t) {
                            ErrorReporter.reportError(t);
                        }
                    }
                });

                this.addPositionedElement(v, button.size, button.position, button.kind);
            }
        }
        if (this.settings.playPauseButton != null) {
            final ReplayConfig button = this.settings.playPauseButton;
            // The pause view comes from content and the play view from extra; both views and the
            // container are created again on every layout pass.
            this.pauseButton = ViewHelper.createView(this.activity, this.cache, button.content);
            this.playButton = ViewHelper.createView(this.activity, this.cache, button.extra);
            this.controlContainer = new FrameLayout(this.activity);
            // Inserts the button matching the current state before the container is placed.
            this.updatePlayPauseButton();
            this.controlContainer.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    try {
                        // Toggles the player directly, and the visible button changes on the next
                        // updateProgress call.
                        AdView.this.player.setPaused(!AdView.this.player.isPaused());
                    } catch (Throwable t) {
                        ErrorReporter.reportError(t);
                    }
                }
            });

            this.addPositionedElement(this.controlContainer, button.size, button.position, button.kind);
        }
        if (this.settings.controlBarConfig != null) {
            // A new control bar replaces the field on each pass, so updateProgress always updates
            // the latest one.
            this.controlBar = new PlaybackControlView(this.activity, this.fullScreenAd, this.screenMetrics, this.settings.controlBarConfig, new PlaybackControlView.SeekListener() {
                @Override
                public final void onSeek(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // A user drag pauses playback if it is running and prepares the player if
                        // needed before seeking.
                        if (AdView.this.player.isPlayingState()) {
                            AdView.this.fullScreenAd.togglePlayback();
                        }

                        if (!AdView.this.player.isPrepared()) {
                            AdView.this.player.onRender();
                        }

                        // Converts bar progress to time: with max 1000, progress 500 and duration
                        // 60000 it seeks to 30000.
                        AdView.this.fullScreenAd.seek(progress * AdView.this.adInfo.ad.manifest.durationMs / seekBar.getMax());
                    }

                    // Runs for every seek event, from the user or not, so the control bar's tap
                    // visibility handling stays active during seeking.
                    ViewHelper.handleTap(AdView.this.elementViews, AdView.this.controlBar, AdView.this, AdView.this.settings.displayElements);
                }
            });

            // The control bar is always pinned bottom center, with its size taken from the bar's
            // own ratios.
            this.addPositionedElement(this.controlBar, this.controlBar.sizeRatios, ButtonPosition.BOTTOM_CENTER, this.settings.controlBarConfig.type);
        }
    }

    private void updatePlayPauseButton() {
        if (this.controlContainer == null || this.settings.playPauseButton == null) {
            return;
        }

        // Show only the button that matches the current state.
        if (this.player.isPaused()) {
            ViewUtils.removeFromParent(this.playButton);

            if (this.pauseButton != null) {
                // The parent check keeps a button from being added twice across repeated progress
                // ticks.
                if (this.pauseButton.getParent() == null) {
                    this.controlContainer.addView(this.pauseButton, this.fullScreenParams);
                }
            }
        } else {
            ViewUtils.removeFromParent(this.pauseButton);

            if (this.playButton != null) {
                if (this.playButton.getParent() == null) {
                    this.controlContainer.addView(this.playButton, this.fullScreenParams);
                }
            }
        }
    }

    /**
     * Only stores its dependencies and creates the child views; nothing is added to the layout
     * until initView.
     */
    AdView(
            Activity activity,
            AdCache cache,
            ImageAdView player,
            AdSlot adInfo,
            FullScreenAd fullScreenAd,
            AdSettings settings,
            ScreenInfo screenMetrics,
            ViewListenerHolder playerHolder,
            @Nullable HtmlAdContent.HtmlAdCallback htmlCallback,
            CustomLayoutView.ClickCallback clickCallback,
            SwipeDismissListener.SwipeCallback swipeCallback
    ) {
        super(activity);
        this.activity = activity;
        this.cache = cache;
        this.player = player;
        this.adInfo = adInfo;
        this.fullScreenAd = fullScreenAd;
        this.settings = settings;
        this.screenMetrics = screenMetrics;
        this.playerHolder = playerHolder;
        this.htmlCallback = htmlCallback;
        this.clickCallback = clickCallback;
        this.videoView = new CustomLayoutView(this.activity);
        this.thumbnailView = new ImageView(this.activity);
        this.swipeCallback = swipeCallback;
    }

    private void addPositionedElement(View v,
                                      ButtonSize size,
                                      ButtonPosition position,
                                      ButtonVisibility visibility
    ) {
        // Element size depends only on the orientation and the screen width.
        final int orientation = this.screenMetrics.getOrientation();
        final int width = this.screenMetrics.getWidth();

        // The size comes from the orientation and screen width, and gravity then places the view
        // by position.
        FrameLayout.LayoutParams layout = ViewHelper.sizedLayoutParams(orientation, size, width);
        ViewHelper.applyGravity(layout, position);

        this.addElement(v, layout, visibility);
    }

    /**
     * Clears only the content view's children; overlays and the thumbnail stay in place.
     */
    void clearViews() {
        this.videoView.removeAllViews();
    }

    @Override
    public final void onProgress(int position, int duration) {
        // Only forwards to the content view; the control bar is updated separately through
        // updateProgress.
        this.videoView.onProgress(position, duration);
    }

    protected final void addElement(View v, FrameLayout.LayoutParams layout, ButtonVisibility visibility) {
        // Registered before the visibility check, so hidden ON_TAP elements are still in
        // elementViews for handleTap to show later.
        this.elementViews.put(v, visibility);
        v.setLayoutParams(layout);

        switch (visibility) {
            case ALWAYS:
                this.addView(v);
                break;
            case ON_TAP:
                // An ON_TAP element appears at first only when displayElements is enabled, and it
                // is then handed to fadeOut with the configured width value when one is set.
                if (this.settings.displayElements != null && this.settings.displayElements.enabled) {
                    this.addView(v);
                    if (this.settings.displayElements.width != null) {
                        ViewHelper.fadeOut(v, this.settings.displayElements.width);
                    }
                }
                break;

        }
    }

    final void refresh() {
        this.layoutContent();
    }

    @Override
    public final void cancel() {
        // A cancel is handled exactly like a tap on the view.
        this.handleTap();
    }

    final void releaseElements() {
        ViewHelper.removeAll(this.elementViews.keySet());
    }

    final void reloadLayout() {
        this.layoutContent();
    }

    /**
     * Maps the configured orientation mode and the current display rotation to an ActivityInfo
     * orientation constant.
     */
    final int getScreenOrientation() {
        OrientationMode mode = this.settings.orientation;
        Activity activity = this.activity;

        final int rotation = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (mode) {
            case FIX_TO_LANDSCAPE:
                // Rotation 270 gives reverse landscape, and any other rotation gives plain
                // landscape.
                return rotation == Surface.ROTATION_270 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case FIX_TO_PORTRAIT:
                return rotation == Surface.ROTATION_180 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case FIX_TO_CURRENT_ORIENTATION:
                switch (rotation) {
                    case Surface.ROTATION_0:
                    // Unknown rotations fall back to portrait, like rotation 0.
                    default:
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    case Surface.ROTATION_90:
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    case Surface.ROTATION_180:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    case Surface.ROTATION_270:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            // Any other mode leaves the orientation unspecified.
            default:
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }
}
