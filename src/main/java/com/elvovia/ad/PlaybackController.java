package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;

import com.elvovia.ad.AdResponse.Element;
import com.elvovia.ad.AdResponse.NameValue;
import com.elvovia.ad.AdResponse.ToggleState;
import com.elvovia.ad.AdResponse.Tracking;
import com.elvovia.ad.AdResponse.TrackingType;
import com.elvovia.ad.AdResponse.Trigger;
import com.elvovia.ad.AdResponse.Verification;
import com.elvovia.ad.AdResponse.VideoEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The playback controller
 */
class PlaybackController implements TaskListener, AdEventListener {
    /** Current video player */
    final AtomicReference<ImageAdView> player = new AtomicReference<>(null);

    /** The listener of the ad slot */
    private final AtomicReference<AdListenerDispatcher> listener = new AtomicReference<>(null);

    /** The UI wrapper for the player */
    @Nullable
    private ViewListenerHolder playerWrapper;

    /** {@code true} if the audio setting of the current slot is ON */
    final AtomicBoolean soundEnabled = new AtomicBoolean(true);

    /** Current ad */
    final AtomicReference<AdSlot> sizedAd = new AtomicReference<>(null);
    /** The state of the current slot */
    private final Object stateLock = new Object();
    /**
     * Lifecycle: startLoad moves NOT_LOADED to LOADING, onAdLoaded moves it to LOADED, onStart to
     * SHOWING and handleClose to CLOSED. reportError forces ERROR from any state. Every read and
     * write holds stateLock.
     */
    private FiveAdState state = FiveAdState.NOT_LOADED;

    /** The FiveAd SDK context */
    private final AdCache config;

    /** {@link Handler} bound to the UI thread */
    final Handler handler;

    /** The current application context */
    final Context context;

    /** The current slot ID */
    final String slotId;

    /** The current slot information that is commonly used within the slot */
    final CacheFileName slotInfo;

    /** The UI */
    @Nullable
    private final CustomLayoutView videoView;

    /** The local storage */
    final AdRepository beaconStore;

    /** URL builder */
    final UrlBuilder beaconBuilder;

    /** Beacon sender */
    final AdRequester beaconSender;

    /**
     * Receives the lifecycle events of the ad
     */
    private final ResourceLoader eventDispatcher;

    /** {@code true} if clicks are handed over to the {@link AdManager} */
    final boolean delegateClicks;

    /** {@code true} once the page position parameter has been sent */
    private boolean ppTracked = false;

    /** The {@link VideoEvent}s that can be fired multiple times */
    private final Set<VideoEvent> instantEvents = new HashSet<>(Arrays.asList(
            VideoEvent.CLICK_BEACON, VideoEvent.REWIND, VideoEvent.PAUSE, VideoEvent.RESUME));

    /**
     * URLs already sent for each {@link VideoEvent} that is not in {@link #instantEvents}
     */
    private EnumMap<VideoEvent, Set<String>> sentEventUrls = new EnumMap<>(VideoEvent.class);

    /** The list of tracking events on the ad */
    private final List<Verification> trackingEvents = new ArrayList<>();

    /**
     * Flag that indicates whether the viewthrough beacon is sent
     */
    private boolean viewThroughSent = false;

    /**
     * Flag that indicates whether the good-view beacon is sent
     */
    private boolean vimpSent = false;

    /**
     * Flags that indicate whether the play progress beacons have been sent for 25%, 50%, and 75% playback.
     */
    private final boolean[] playTimeSent = new boolean[4];

    /**
     * Count for recovery attempts
     */
    private AtomicInteger recoveryCount = new AtomicInteger(0);

    /**
     * Flag to avoid the recovery life cycle duplicated
     */
    private AtomicBoolean recovering = new AtomicBoolean(false);

    /** The tracking session, exists ONLY while tracking is active */
    @Nullable
    private MoatAnalyticsBridge.CustomTracker trackingSession = null;

    /** The event flags that help avoid reporting duplicate quartile events */
    private boolean firstQuartileSent = false;
    private boolean midPointSent = false;
    private boolean thirdQuartileSent = false;

    /** The full screen ad overlay view */
    @Nullable
    FullScreenAd fullScreenAd = null;

    /** The last error override that has been reported */
    @Nullable
    private MediaErrorType lastError = null;

    /**
     * Shared with the creator. Once it is set, startLoad fails and progress updates report it.
     */
    private final AtomicReference<MediaErrorType> errorOverride;

    static final String TAG = "com.elvovia.ad.dx";

    /**
     * Constructs a {@link PlaybackController}.
     *
     * @param context
     *         The application context
     * @param config
     *         The FiveAd SDK context
     * @param slotId
     *         The slot ID of the ad unit.
     * @param videoLayout
     *         The {@link CustomLayoutView} that provides UI. May be null.
     * @param beaconStore
     *         The local storage.
     * @param beaconBuilder
     *         The URL builder.
     * @param beaconSender
     *         The beacon sender.
     * @param eventDispatcher
     *         Receives the lifecycle events of the ad
     * @param errorOverride
     *         The error that replaces reported errors, if set
     * @param delegateClicks
     *         {@code true} if clicks are handed over to the {@link AdManager}
     */
    PlaybackController(Context context, AdCache config, String slotId,
            @Nullable CustomLayoutView videoLayout,
            AdRepository beaconStore, UrlBuilder beaconBuilder, AdRequester beaconSender,
            ResourceLoader eventDispatcher,
            AtomicReference<MediaErrorType> errorOverride, boolean delegateClicks) {
        this.context = context;
        this.config = config;
        this.slotId = slotId;
        this.videoView = videoLayout;
        this.beaconStore = beaconStore;
        this.beaconBuilder = beaconBuilder;
        this.beaconSender = beaconSender;
        this.eventDispatcher = eventDispatcher;
        this.errorOverride = errorOverride;
        this.delegateClicks = delegateClicks;

        this.slotInfo = new CacheFileName(
                AdManager.getInstance().config.appId, slotId);
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Called when the ad is loaded to the ad view successfully.
     *
     * @param sizedAd
     *         the ad that is loaded.
     * @param isLaaEnabled
     *         {@code true} to add the laa parameter to the load beacon.
     */
    final void onAdLoaded(AdSlot sizedAd, boolean isLaaEnabled) {
        // The slot is stored and its trackers appended before the state check, so they are kept
        // even when the call is rejected as out of order.
        this.sizedAd.set(sizedAd);
        if (sizedAd.ad.manifest.trackerList != null) {
            this.trackingEvents.addAll(sizedAd.ad.manifest.trackerList);
        }
        if (sizedAd.ad.manifest.trackingInfo != null && sizedAd.ad.manifest.trackingInfo.events != null) {
            this.trackingEvents.addAll(sizedAd.ad.manifest.trackingInfo.events);
        }

        // Only a LOADING slot may become LOADED; any other state is reported as INVALID_STATE.
        synchronized (stateLock) {
            if (state != FiveAdState.LOADING) {
                reportError(MediaErrorType.INVALID_STATE, 0, null);
                return;
            }
            state = FiveAdState.LOADED;
        }

        Map<String, String> metaParams = new HashMap<>();
        if (isLaaEnabled) {
            metaParams.put("laa", "1");
        }
        beaconSender.trackEvent(
                sizedAd.ad, sizedAd.format, slotInfo, slotId, sizedAd.timestamp, soundEnabled.get(),
                0, EventType.LOAD, getPlayMode(), metaParams);

        fireEvent(VideoEvent.LOADED);

        AdListenerDispatcher currentListener = this.listener.get();
        if (currentListener != null) {
            currentListener.notifyLoad();
        }
    }

    /**
     * Notifies of an error to the ad slot and main application.
     *
     * @param error
     *         Type of the error.
     * @param position
     *         The current position.
     * @param additionalInfo
     *         A string raw data providing more information. The source and type of such information varies
     */
    final void reportError(MediaErrorType error, @Nullable Integer position, @Nullable String additionalInfo) {
        // Set first, so a later handleClose is still accepted from ERROR. Several callers invoke
        // this while already holding stateLock. Java monitors are reentrant, so the beacon, events
        // and listener below then run with that lock held.
        synchronized (stateLock) {
            // reset this slot to the error state
            state = FiveAdState.ERROR;
        }

        MediaErrorType overrideError = errorOverride.get();
        if (overrideError != null) {
            // the original error is overridden
            error = overrideError;
        }

        AdSlot sizedAd = this.sizedAd.get();
        beaconSender.sendErrorReport(
                slotInfo, slotId, error, additionalInfo, sizedAd == null ? null : sizedAd.ad,
                sizedAd == null ? null : sizedAd.format,
                sizedAd == null ? null : sizedAd.timestamp, soundEnabled.get(), position);

        fireEvent(VideoEvent.ERROR);

        // remove the stored data of the current ad
        if (sizedAd != null &&
                sizedAd.ad.manifest.trackingInfo != null && !sizedAd.cancelled) {
            beaconStore.removeAd(sizedAd.ad.manifest.videoSize);
        }
        AdListenerDispatcher currentListener = this.listener.get();
        if (currentListener != null) {
            currentListener.notifyError(MediaErrorType.getListenerErrorCode(error));
        }
    }

    /**
     * Indicates that a resource of the ad could not be accessed.
     *
     * @param adManifestState
     *         The state of the ad manifest
     * @param download
     *         The failed download
     * @param error
     *         The type of the error
     */
    @Override
    public final void onResult(AdManifestState adManifestState, CacheEntry download, MediaErrorType error) {
        ImageAdView current = this.player.get();
        reportError(error, current != null ? current.getPosition() : 0,
                "onInaccessibleResourceFound");
        // reportError has already moved the slot to ERROR, which handleClose accepts, so the slot
        // ends CLOSED.
        handleClose(current != null ? current.getPosition() : 0);

        beaconStore.onResult(adManifestState, download, error);
    }

    /**
     * @return The {@link AdSlot} instance associated with the current {@link PlaybackController}.
     */
    @Nullable
    /**
     * Returns the manifest title, or null before a slot is loaded.
     */
    final String getAdParameter() {
        AdSlot slot = sizedAd.get();
        return slot == null ? null : slot.ad.manifest.title;
    }

    final AdSlot getSizedAd() {
        return this.sizedAd.get();
    }

    /**
     * Handles a click on the ad.
     *
     * @param position
     *         The playback position in milliseconds
     */
    final void handleClick(int position) {
        if (this.sizedAd.get() == null) {
            reportError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onClick()");
            return;
        }

        AdSlot sizedAd = this.sizedAd.get();
        if (sizedAd == null) {
            reportError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onClick()");
            return;
        }

        AdListenerDispatcher currentListener = this.listener.get();
        boolean sound = soundEnabled.get();
        String currentSlotId = this.slotId;
        Tracking tracking = sizedAd.ad.manifest.trackingInfo;
        // Trackers fire on the calling thread. The redirect URL is built and launched on a new
        // thread.
        fireEvent(VideoEvent.CLICK_BEACON);

        // the redirect URL is built off the UI thread
        ClickRedirectTask task = new ClickRedirectTask(this, tracking, currentSlotId, sizedAd, sound, position,
                currentListener);
        new Thread(task).start();
    }

    /**
     * Handle user interruption <p>
     * This method should be called when the user close the ad.
     *
     * @param position
     *         The playback position in milliseconds
     */
    final void handleClose(int position) {
        ViewGroup parent;
        // The state switches to CLOSED before any other work. A second close is then rejected as
        // INVALID_STATE, and the beacons below go out once.
        synchronized (stateLock) {
            // ignore close requests unless in LOADED, SHOWING or ERROR state
            if (state != FiveAdState.LOADED && state != FiveAdState.SHOWING && state != FiveAdState.ERROR) {
                reportError(MediaErrorType.INVALID_STATE, position, null);
                return;
            }

            state = FiveAdState.CLOSED;
        }

        AdSlot sizedAd = this.sizedAd.get();
        if (sizedAd == null) {
            reportError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onClose()");
            return;
        }

        eventDispatcher.load(sizedAd.ad, this, new LoadOptions.CloseEvent());
        beaconSender.trackEvent(
                sizedAd.ad, sizedAd.format, slotInfo, slotId, sizedAd.timestamp,
                soundEnabled.get(), position, EventType.CLOSE, getPlayMode(), null);
        fireEvent(VideoEvent.CLOSE);

        postSessionEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_STOPPED, position);

        // getAndSet clears the reference in the same step, so only one caller gets this player to
        // release.
        ImageAdView current = player.getAndSet(null);
        if (current != null) {
            current.releaseQuietly();
        }

        // The parent is read before removal so it can still be asked to lay out again afterwards.
        if (videoView != null) {
            parent = (ViewGroup) videoView.getParent();
        } else {
            parent = null;
        }
        ViewUtils.removeFromParent(videoView);
        if (parent != null) {
            parent.requestLayout();
        }

        AdListenerDispatcher currentListener = this.listener.get();
        if (currentListener != null) {
            currentListener.notifyClose();
        }

        if (isTrackingActive()) {
            MoatAnalyticsBridge.postOnMainThread("stop tracking", new MoatAnalyticsBridge.ThrowingRunnable() {
                @Override public final void run() throws WrappedException {
                    trackingSession.stopTracking();
                }
            });
        }
    }

    /**
     * Ignored until an ad is loaded. Sound is applied before execute so that playback starts with
     * the slot's current setting.
     */
    final void bindPlayer(ImageAdView player) {
        AdSlot sizedAd = this.sizedAd.get();
        if (sizedAd == null) {
            return;
        }

        this.player.set(player);
        this.playerWrapper = new ViewListenerHolder(player);
        // make sure the correct audio setting is applied
        player.setSoundOn(soundEnabled.get());

        // add video layout listener
        if (videoView != null) {
            playerWrapper.setListener(videoView);
        }

        // finally, start the player
        player.execute();

        // The player gets a task only when tracking is active, no session exists yet and the end
        // card trigger is OnLoad. Otherwise null is set, which replaces any earlier task.
        Runnable impressionTask = null;
        if (MoatAnalyticsBridge.getStatus() == MoatStatus.STARTED &&
                trackingSession == null &&
                sizedAd.ad.manifest.endCard != null &&
                sizedAd.ad.manifest.endCard.trigger != null &&
                sizedAd.ad.manifest.endCard.trigger.type == TrackingType.OnLoad) {
            impressionTask = createImpressionTask();
        }
        player.setImpressionTask(impressionTask);

        this.eventDispatcher.load(sizedAd.ad, this, new LoadOptions.PreparedEvent());
    }

    /**
     * Starts loading the ad.
     *
     * @return {@code true} if the loading may go on.
     */
    final boolean startLoad() {
        // A preset override fails the load before any state check. reportError leaves the slot in
        // ERROR, so this controller cannot load again.
        MediaErrorType cancel = errorOverride.get();
        if (cancel != null) {
            reportError(cancel, 0, null);
            return false;
        }

        // Pending beacons are flushed before the state check, so this also happens when the load
        // is rejected.
        if (beaconStore.isReady()) {
            beaconSender.flush();
        }

        // only a slot that is not loaded yet can start loading
        synchronized (stateLock) {
            if (state != FiveAdState.NOT_LOADED) {
                reportError(MediaErrorType.INVALID_STATE, 0, null);
                return false;
            }

            state = FiveAdState.LOADING;
        }

        // Checked after the move to LOADING. The error moves the slot to ERROR, and the false
        // result tells the caller to stop.
        if (Build.VERSION.SDK_INT < 14) {
            // we do not support versions older than Android 4.0
            reportError(MediaErrorType.UNSUPPORTED_OS_VERSION, 0, null);
            return false;
        }

        // Takes the global sound setting in place of the field's initial value of on.
        applySound(AdManager.getInstance().isSoundEnabled());

        return true;
    }

    /**
     * Replays the ad from the current position of the player, keeping its play state.
     */
    final void reloadPlayer() {
        // Without a player there is no position to keep, so the ad replays from 0.
        ImageAdView current = player.get();
        if (current == null) {
            replay(0, true);
            return;
        }

        // The value returned by isPaused is passed to setPaused the next time the player view is
        // attached.
        final boolean wasReset = current.isPaused();
        current.viewListenerRef.set(new ImageAdView.ViewListener() {
            @Override public final void onViewAttached(ImageAdView player) {
                player.setPaused(wasReset);
            }
        });
        replay(current.getPosition(), true);
    }

    /**
     * Called when the ad starts showing.
     */
    @Override
    public final void onStart() {
        // Only a LOADED slot may start showing.
        synchronized (stateLock) {
            if (state != FiveAdState.LOADED) {
                reportError(MediaErrorType.INVALID_STATE, 0, null);
                return;
            }

            state = FiveAdState.SHOWING;
        }

        AdSlot sizedAd = this.sizedAd.get();
        if (sizedAd == null) {
            reportError(MediaErrorType.ASSERTION_ERROR, 0, TAG + ": sizedAd is null on onStart()");
            return;
        }

        // The timestamp is reset here, so later beacons carry the showing start time rather than
        // the value used for the load beacon.
        sizedAd.timestamp = System.currentTimeMillis();

        Tracking tracking = sizedAd.ad.manifest.trackingInfo;
        Map<String, String> metaParams =
                buildMetaParams(tracking, tracking != null &&
                        tracking.beacon != null &&
                        tracking.beacon.type == Tracking.EventType.IMPRESSION);

        beaconSender.trackEvent(sizedAd.ad, sizedAd.format, slotInfo, slotId,
                sizedAd.timestamp, soundEnabled.get(), 0, EventType.IMPRESSION, getPlayMode(), metaParams);

        fireEvent(VideoEvent.IMPRESSION);

        // Cancelled slots touch neither the store nor the flush. With tracking info the stored ad
        // is removed. Without it, AFTER_IMPRESSION stores it now, and the other commit timings
        // wait for onViewThrough.
        if (!sizedAd.cancelled) {
            if (tracking != null) {
                beaconStore.removeAd(sizedAd.ad.manifest.videoSize);
            } else if (sizedAd.ad.manifest.commitTiming == CommitTiming.AFTER_IMPRESSION) {
                beaconStore.addAd(sizedAd.ad.manifest.videoSize);
            }
            beaconSender.flush();
        }

        AdListenerDispatcher currentListener = this.listener.get();
        if (currentListener != null) {
            currentListener.notifyStart();
        }

        // An Impression trigger creates the session now unless one already exists. Other trigger
        // types only get a start event, which postSessionEvent drops when no session exists.
        if (MoatAnalyticsBridge.getStatus() == MoatStatus.STARTED &&
                sizedAd.ad.manifest.endCard != null &&
                sizedAd.ad.manifest.endCard.trigger != null) {
            if (sizedAd.ad.manifest.endCard.trigger.type == TrackingType.Impression) {
                if (trackingSession == null) {
                    handler.post(createImpressionTask());
                }
            } else {
                postSessionEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_START, null);
            }
        }
    }

    /**
     * Called when playback is paused.
     */
    @Override
    public final void onPause(int position) {
        AdSlot sizedAd = this.sizedAd.get();
        if (sizedAd == null) {
            reportError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onPause()");
            return;
        }

        beaconSender.trackEvent(
                sizedAd.ad, sizedAd.format, slotInfo, slotId, sizedAd.timestamp, soundEnabled.get(),
                position, EventType.PAUSE, getPlayMode(), null);
        fireEvent(VideoEvent.PAUSE);
        postSessionEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_PAUSED, position);

        AdListenerDispatcher currentListener = this.listener.get();
        if (currentListener != null) {
            currentListener.notifyPause();
        }
    }

    /**
     * Called when playback resumes.
     */
    @Override
    public final void onResume(int position) {
        AdSlot sizedAd = this.sizedAd.get();
        if (sizedAd == null) {
            reportError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onResume()");
            return;
        }

        beaconSender.trackEvent(
                sizedAd.ad, sizedAd.format, slotInfo, slotId, sizedAd.timestamp, soundEnabled.get(),
                position, EventType.RESUME, getPlayMode(), null);
        fireEvent(VideoEvent.RESUME);
        postSessionEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_PLAYING, position);

        AdListenerDispatcher currentListener = this.listener.get();
        if (currentListener != null) {
            currentListener.notifyResume();
        }
    }

    /**
     * Report the current playback status.
     *
     * @param position
     *         The current player position.
     */
    @Override
    public final void onUpdate(int position) {
        AdSlot sizedAd = this.sizedAd.get();
        if (sizedAd == null) {
            reportError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onUpdate()");
            return;
        }

        // An override is reported once per distinct value. lastError remembers the last value seen
        // and becomes null when the override is cleared, so setting it again reports it again.
        MediaErrorType cancel = this.errorOverride.get();
        if (cancel != null && lastError != cancel) {
            reportError(cancel, position, null);
        }
        lastError = cancel;

        // A null or zero good-view time disables this beacon. Otherwise it fires once, at the
        // first update at or past that time.
        if (sizedAd.ad.manifest.vimpTimeMs != null &&
                sizedAd.ad.manifest.vimpTimeMs > 0 &&
                position >= sizedAd.ad.manifest.vimpTimeMs) {
            if (!vimpSent) {
                vimpSent = true;

                beaconSender.trackEvent(
                        sizedAd.ad, sizedAd.format, slotInfo, slotId, sizedAd.timestamp,
                        soundEnabled.get(), position, EventType.VIMP, getPlayMode(), null);

                // Force sending the good-view beacon upon good-view event
                beaconSender.flush();
            }
        }

        // Progress beacons need a duration of at least 10 seconds. Multiplying before dividing
        // keeps integer precision: at 20000 ms the thresholds are 5000, 10000 and 15000 ms.
        if (sizedAd.ad.manifest.durationMs >= 10000) {
            for (int percentile = 1; percentile < 4; percentile++) {
                if (position >= sizedAd.ad.manifest.durationMs * percentile / 4 &&
                        playTimeSent[percentile] == false) {
                    playTimeSent[percentile] = true;

                    beaconSender.trackEvent(
                            sizedAd.ad, sizedAd.format, slotInfo, slotId, sizedAd.timestamp,
                            soundEnabled.get(), position, EventType.PLAY_TIME, getPlayMode(), null);
                }
            }
        }

        // The player may report a position past the end, so the views are never given more than
        // the duration.
        int clampedPosition = Math.min(position, sizedAd.ad.manifest.durationMs);

        if (videoView != null) {
            videoView.onProgress(clampedPosition, sizedAd.ad.manifest.durationMs);
        }

        if (fullScreenAd != null) {
            fullScreenAd.onProgress(
                    clampedPosition, sizedAd.ad.manifest.durationMs);
        }

        // This uses a strict greater-than. When a position lands exactly on a threshold, the
        // quartiles there fire one update later than the PLAY_TIME beacons above.
        trackPlayProgress(position);

        this.eventDispatcher.load(sizedAd.ad, this, new LoadOptions.ProgressEvent(position));
    }

    /**
     * This method should be called when the playback reaches its end.
     *
     * @param position
     *         The playback position.
     */
    @Override
    public void onViewThrough(int position) {
        AdSlot sizedAd = this.sizedAd.get();
        if (sizedAd == null) {
            reportError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onViewThrough()");
            return;
        }

        Tracking tracking = sizedAd.ad.manifest.trackingInfo;
        Map<String, String> metaParams =
                buildMetaParams(tracking, tracking != null &&
                        tracking.beacon != null &&
                        tracking.beacon.type == Tracking.EventType.VIEW_THROUGH);

        // send the viewthrough beacon only once
        if (viewThroughSent == false) {
            viewThroughSent = true;

            beaconSender.trackEvent(sizedAd.ad, sizedAd.format, slotInfo, slotId, sizedAd.timestamp,
                    soundEnabled.get(), position, EventType.VIEW_THROUGH, getPlayMode(), metaParams);

            fireEvent(VideoEvent.VT_100);
        }

        ImageAdView current = player.get();

        // Commit timing 0 is treated like the view-through and playback timings. The ad is stored
        // and flushed on every view-through, looped ones included.
        if (sizedAd.ad.manifest.commitTiming == 0 ||
                sizedAd.ad.manifest.commitTiming == CommitTiming.AFTER_VIEW_THROUGH ||
                sizedAd.ad.manifest.commitTiming == CommitTiming.AFTER_PLAYBACK) {
            if (!sizedAd.cancelled) {
                beaconStore.addAd(sizedAd.ad.manifest.videoSize);
                beaconSender.flush();
            }
        }

        if (isFullScreen()) {
            if (fullScreenAd != null) {
                fullScreenAd.handleAction();
            }
        }

        AdListenerDispatcher currentListener = this.listener.get();
        if (currentListener != null) {
            currentListener.notifyViewThrough();
        }

        AdResponse.Element ad = getAdData();
        Element.LoopMode loopMode = ad != null && ad.movie != null ? ad.movie.loopMode : Element.LoopMode.NONE;
        // Looping replays from the end position. REPLAY_WITH_BEACON also sends a replay beacon and
        // rewind events on each loop.
        switch (loopMode) {
            case NONE:
                // no op
                break;
            case REPLAY_WITH_BEACON:
                replay(position, true);
                break;
            case REPLAY_WITHOUT_BEACON:
                replay(position, false);
                break;
        }

        postSessionEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_COMPLETE, null);

        this.eventDispatcher.load(sizedAd.ad, this, new LoadOptions.CompleteEvent());
    }

    /**
     * Called when the player fails. Tries to recover the player up to five times with a growing delay.
     *
     * @param position
     *         The playback position.
     * @param error
     *         The error of the player.
     */
    @Override
    public final void onPlayerError(int position, final ExtractorException error) {
        final ImageAdView current = player.get();
        AdSlot sizedAd = this.sizedAd.get();
        int fallbackPosition = 0;
        // Recovery is attempted only when a player is bound and the slot is marked cancelled. Any
        // other player error is reported and closes the slot.
        if (current != null && sizedAd != null && sizedAd.cancelled) {
            // Only one recovery may be pending at a time. Errors that arrive while one is waiting
            // are dropped, not queued.
            if (!recovering.compareAndSet(false, true)) {
                return;
            }
            // recoveryCount is reset only by onRecovered, so attempts keep adding up across
            // separate stalls until playback recovers.
            final int attempt = recoveryCount.getAndIncrement();
            if (attempt < 5) {
                // The stall beacon and the listener callback go out once per stall, on the first
                // attempt only.
                if (attempt == 0) {
                    beaconSender.trackEvent(sizedAd.ad, sizedAd.format, slotInfo, slotId, sizedAd.timestamp,
                            soundEnabled.get(), position, EventType.STALLED, getPlayMode(), null);
                    AdListenerDispatcher currentListener = this.listener.get();
                    if (currentListener != null) {
                        currentListener.notifyStalled();
                    }
                }
                // The delay doubles with each attempt: attempts 0 to 4 wait 2, 4, 8, 16 and 32
                // seconds. The flag is cleared as soon as the task runs, before the player is
                // checked, so the next error can schedule the next attempt.
                this.handler.postDelayed(new SafeTask() {
                    @Override
                    final void execute() {
                        recovering.set(false);
                        // A close in the meantime released the player and let it go: nothing reopens.
                        if (player.get() != current) {
                            return;
                        }
                        if (!current.isReleased() && !current.isRecovering()) {
                            current.recover();
                            return;
                        }
                    }
                }, (long) (Math.pow(2.0, attempt + 1) * 1000.0));
                return;
            }
            // After five attempts the error is reported, but handleClose is not called here,
            // unlike the path below.
            recovering.set(false);
            reportError(MediaErrorType.MOVIE_PLAYER_ERROR_CONTENT_PLAYER, position, null);
            return;
        }
        reportError(MediaErrorType.MOVIE_PLAYER_ERROR, position, TAG + ": exc=" + error);
        handleClose(current != null ? current.getPosition() : fallbackPosition);
    }

    /**
     * Called when the player has recovered.
     *
     * @param position
     *         The playback position.
     */
    @Override
    public final void onRecovered(int position) {
        AdSlot sizedAd = getSizedAd();
        // getAndSet clears the count in the same step. The recovered beacon and callback therefore
        // fire once per stall, and not at all when no attempt was made.
        if (recoveryCount.getAndSet(0) > 0 && sizedAd != null) {
            beaconSender.trackEvent(sizedAd.ad, sizedAd.format, slotInfo, slotId, sizedAd.timestamp,
                    soundEnabled.get(), position, EventType.RECOVERED, getPlayMode(), null);
            AdListenerDispatcher currentListener = this.listener.get();
            if (currentListener != null) {
                currentListener.notifyRecovered();
            }
        }
    }

    /**
     * Sends the replay beacon only when asked. It always restarts the player, reports playing to
     * the session and notifies the listener.
     */
    private void replay(int position, boolean fireBeacon) {
        AdSlot sizedAd = this.sizedAd.get();
        if (sizedAd == null) {
            reportError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onReplay()");
            return;
        }

        if (fireBeacon) {
            beaconSender.trackEvent(
                    sizedAd.ad, sizedAd.format, slotInfo, slotId, sizedAd.timestamp, soundEnabled.get(),
                    position, EventType.REPLAY, getPlayMode(), null);
            fireEvent(VideoEvent.REWIND);
        }

        postSessionEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_PLAYING, 0);

        ImageAdView current = player.get();
        if (current != null) {
            current.recover();
        }

        AdListenerDispatcher currentListener = this.listener.get();
        if (currentListener != null) {
            currentListener.notifyReplay();
        }
    }

    /**
     * This method should be called when the user answers to a questionnaire. It tells the
     * ad server about the user's response to a questionnaire.
     *
     * @param position
     *         The playback position in milliseconds.
     * @param choice
     *         An integer indicating the user's response to the questionnaire.
     */
    final void sendQuestionnaireAnswer(int position, int choice) {
        AdSlot sizedAd = this.sizedAd.get();
        if (sizedAd == null) {
            reportError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onAnswer()");
            return;
        }

        Map<String, String> metaParams = new HashMap<>();
        metaParams.put("ch", String.valueOf(choice));
        beaconSender.trackEvent(sizedAd.ad, sizedAd.format, slotInfo, slotId, sizedAd.timestamp,
                soundEnabled.get(), position, EventType.QUESTIONNAIRE, getPlayMode(), metaParams);
    }

    /**
     * @return The title of the current ad.
     */
    final String getTitle() {
        // Returns the ad title, or null before an ad is loaded.
        AdSlot sizedAd = this.sizedAd.get();
        if (sizedAd == null) {
            return null;
        }
        return sizedAd.ad.manifest.title;
    }

    /**
     * Fires beacons for play progress
     */
    private void trackPlayProgress(int position) {
        final AdSlot sizedAd = this.sizedAd.get();
        if (sizedAd == null) {
            return;
        }
        final AdResponse adRequest = sizedAd.ad.manifest;

        if (adRequest.trackingInfo != null) {
            Tracking t = adRequest.trackingInfo;
            // The AT_MS page-position beacon is sent once. buildMetaParams sets ppTracked, which
            // also keeps pp off later impression, view-through and click beacons.
            if (t.beacon != null &&
                    t.beacon.type == Tracking.EventType.AT_MS &&
                    !ppTracked &&
                    t.beacon.offset != null &&
                    position > t.beacon.offset) {
                Map<String, String> metaParams = buildMetaParams(t, true);
                beaconSender.trackEvent(
                        sizedAd.ad, sizedAd.format, slotInfo, slotId, sizedAd.timestamp, soundEnabled.get(),
                        position, EventType.PLAY_TIME, getPlayMode(), metaParams);
            }
        }

        // This runs on every update, so quartile and offset URLs are offered again and again.
        // trackEvent lets each URL through only once per event type.
        for (Verification trackingEvent : this.trackingEvents) {
            // ping clients for video view events
            if (trackingEvent.event == VideoEvent.VT_25 &&
                    position > (adRequest.durationMs * 1 / 4) ||
                    trackingEvent.event == VideoEvent.VT_50 &&
                            position > (adRequest.durationMs * 2 / 4) ||
                    trackingEvent.event == VideoEvent.VT_75 &&
                            position > (adRequest.durationMs * 3 / 4) ||
                    trackingEvent.event == VideoEvent.TIME_IN_MS &&
                            trackingEvent.offset != null &&
                            position > trackingEvent.offset) {
                trackEvent(trackingEvent.event, trackingEvent.url);
            }
        }

        // These flags limit each session quartile to a single dispatch, separately from the URL
        // deduplication above.
        if (isTrackingActive()) {
            if (position > (adRequest.durationMs * 1 / 4) &&
                    !firstQuartileSent) {
                firstQuartileSent = true;
                postSessionEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_FIRST_QUARTILE, position);
            }

            if (position > (adRequest.durationMs * 2 / 4) &&
                    !midPointSent) {
                midPointSent = true;
                postSessionEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_MID_POINT, position);
            }

            if (position > (adRequest.durationMs * 3 / 4) &&
                    !thirdQuartileSent) {
                thirdQuartileSent = true;
                postSessionEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_THIRD_QUARTILE, position);
            }
        }
    }

    /**
     * Shows the ad in full screen.
     *
     * @param position
     *         The playback position in milliseconds.
     */
    final void enterFullScreen(int position) {
        final ImageAdView currentPlayer = this.player.get();
        AdSlot sizedAd = this.sizedAd.get();
        final AdResponse.Element current = getAdData();

        // Does nothing unless a player, a slot and an element with full-screen settings all exist.
        if (currentPlayer != null &&
                sizedAd != null &&
                current != null &&
                current.trackingUrls != null) {
            HtmlAdContent.HtmlAdCallback callback = null;
            // HTML callbacks are created only when one of the four element groups of the button
            // layout and the overlay layout (portrait and landscape each) has HTML content.
            if (current.trackingUrls.completion.layout != null &&
                    AdHtmlUtil.hasHtmlCreative(current.trackingUrls.completion.layout.group) ||
                    current.trackingUrls.completion.layout != null &&
                            current.trackingUrls.completion.layout.secondaryGroup != null &&
                            AdHtmlUtil.hasHtmlCreative(current.trackingUrls.completion.layout.secondaryGroup) ||
                    current.trackingUrls.click.collapsedConfig != null &&
                            AdHtmlUtil.hasHtmlCreative(current.trackingUrls.click.collapsedConfig.group) ||
                    current.trackingUrls.click.collapsedConfig != null &&
                            current.trackingUrls.click.collapsedConfig.secondaryGroup != null &&
                            AdHtmlUtil.hasHtmlCreative(current.trackingUrls.click.collapsedConfig.secondaryGroup)) {
                final ImageAdView player = currentPlayer;
                callback = new HtmlAdContent.HtmlAdCallback() {
                    @Override
                    public final void onClick() {
                        handleClick(player.getPosition());
                    }

                    @Override
                    public final void onChoice(int choice) {
                        sendQuestionnaireAnswer(player.getPosition(), choice);
                    }

                    @Override
                    public final void onError(Throwable t) {
                        ImageAdView current = PlaybackController.this.player.get();
                        reportError(MediaErrorType.HTML_CONTENT_ERROR,
                                current != null ? current.getPosition() : 0, Log.getStackTraceString(t));
                    }

                    @Override
                    public final void onClose() {
                        handleClose(player.getPosition());
                    }
                };
            }

            // handles the actions of the elements in full screen
            CustomLayoutView.ClickCallback clickCallback = new CustomLayoutView.ClickCallback() {
                @Override
                public final void onClick(final Element.ElementLink link, int clickPosition) {
                    Element.ElementAction action = link.action;
                    switch (action) {
                        case NONE:
                            // no op
                            break;
                        case PLAY_IN_FULLSCREEN:
                            handleFullScreen(clickPosition);
                            break;
                        case REDIRECT:
                            // Whether the redirect closes full screen comes from the layer shown,
                            // overlay or button layer, its custom layout first, then its button
                            // config. It is false when neither exists.
                            boolean success = false;
                            if (fullScreenAd != null) {
                                if (fullScreenAd.hasOverlay()) {
                                    if (current.trackingUrls.click.collapsedConfig != null) {
                                        success = current.trackingUrls.click.collapsedConfig.hidden;
                                    } else if (current.trackingUrls.click.expandedConfig != null) {
                                        success = current.trackingUrls.click.expandedConfig.hidden;
                                    }
                                } else {
                                    if (current.trackingUrls.completion.layout != null) {
                                        success = current.trackingUrls.completion.layout.hidden;
                                    } else if (current.trackingUrls.completion.style != null) {
                                        success = current.trackingUrls.completion.style.hidden;
                                    }
                                }
                                fullScreenAd.pauseAndWatch(success);
                            }
                            break;
                        case TOGGLE_SOUND:
                            setSoundEnabled(!soundEnabled.get());
                            break;
                        case OPEN_URL:
                            if (link.label == null) {
                                return;
                            }
                            openUrl(clickPosition, link.label);
                            break;
                        case PAUSE_RESUME:
                            // currentPlayer is the player that was bound when full screen opened.
                            if (currentPlayer.isPaused()) {
                                resumePlayer();
                            } else {
                                pausePlayer();
                            }
                            break;
                        case REPLAY:
                            if (fullScreenAd != null) {
                                fullScreenAd.replay();
                            }
                            break;
                        case CLOSE:
                            handleClose(clickPosition);
                            break;
                    }
                }
            };

            fullScreenAd = new FullScreenAd(
                    context, config, currentPlayer, this,
                    sizedAd, current.trackingUrls, playerWrapper,
                    callback, clickCallback);
            FullScreenAd fullScreen = this.fullScreenAd;
            AdResponse.Presentation.EnterFullScreenConfig options = fullScreen.adSettings.impression;
            // Unless the layout keeps the position, full screen restarts from 0.
            if (!options.enabled) {
                fullScreen.seek(0);
            }
            // Any other sound option leaves the player's current setting.
            switch (options.policy) {
                case ENABLE:
                    fullScreen.setSound(true);
                    break;
                case DISABLE:
                    fullScreen.setSound(false);
                    break;
                default:
                    break;
            }
            fullScreen.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            fullScreen.dialog.setContentView(fullScreen.container);
            fullScreen.dialog.setOnDismissListener(new FullScreenAdDismissListener(fullScreen));
            // A finished player opens straight on the end card.
            if (fullScreen.videoPlayer.isReleased()) {
                fullScreen.handleAction();
            } else {
                fullScreen.layoutButton();
            }
            fullScreen.handler.post(new FullScreenAdShowTask(fullScreen));

            // fullScreenAd is already set, so getPlayMode reports full screen in this beacon.
            beaconSender.trackEvent(sizedAd.ad, sizedAd.format, slotInfo, slotId, sizedAd.timestamp,
                    soundEnabled.get(), position, EventType.ENTER_FULL_SCREEN, getPlayMode(), null);
            postSessionEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_ENTER_FULLSCREEN, position);
        }
    }

    /**
     * The URL is sent as the to parameter before launching. The new-task flag lets the activity
     * start from a context that is not an activity.
     */
    final void openUrl(int position, final String url) {
        final AdSlot sizedAd = this.sizedAd.get();

        Map<String, String> metaParams = new HashMap<>();
        metaParams.put("to", url);
        beaconSender.trackEvent(sizedAd.ad, sizedAd.format, slotInfo, slotId, sizedAd.timestamp,
                soundEnabled.get(), position, EventType.OPEN_URL, getPlayMode(), metaParams);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns a new mutable map each time, since callers add their own keys. pp is added at most
     * once per controller, and only when the caller says the beacon timing matches.
     */
    @NonNull
    Map<String, String> buildMetaParams(@Nullable Tracking tracking, boolean checkPrivateBeacon) {
        Map<String, String> metaParams = new HashMap<>();
        if (tracking == null) {
            return metaParams;
        }

        if (ppTracked == false &&
                tracking.beacon != null &&
                checkPrivateBeacon) {
            ppTracked = true;
            metaParams.put("pp", tracking.beacon.url);
        }
        return metaParams;
    }

    /**
     * All browser launches from ClickRedirectTask go through this method.
     */
    void startActivity(Intent intent) {
        context.startActivity(intent);
    }

    /**
     * Fires item-level events
     *
     * @param ev
     *         The type of event that is occurred.
     */
    private void fireEvent(VideoEvent ev) {
        AdSlot sizedAd = this.sizedAd.get();
        if (sizedAd == null) {
            return;
        }

        // Fires every tracker registered for this event. Before an ad is loaded, nothing is sent.
        for (Verification trackingEvent : this.trackingEvents) {
            if (trackingEvent.event != ev) {
                continue;
            }

            trackEvent(ev, trackingEvent.url);
        }
    }

    /**
     * Events in instantEvents resend their URL every time. Any other event sends each distinct URL
     * at most once for the life of this controller.
     */
    private void trackEvent(VideoEvent ev, String url) {
        if (instantEvents.contains(ev)) {
            beaconSender.requestCustom(url);
        } else {
            if (!sentEventUrls.containsKey(ev)) {
                sentEventUrls.put(ev, new HashSet<String>());
            }

            if (sentEventUrls.get(ev).add(url)) {
                beaconSender.requestCustom(url);
            }
        }
    }

    /**
     * Boxes the time so the event always carries it. Passing null to postSessionEvent sends the
     * event without a time.
     */
    final void postSessionEventWithTime(final MoatAnalyticsBridge.AdEventType type, final int time) {
        postSessionEvent(type, time);
    }

    /**
     * Does nothing without a tracking session. Off the main thread the call re-posts itself
     * through handler, so the session is only touched on the main looper. Dispatch failures are
     * swallowed.
     */
    private void postSessionEvent(final MoatAnalyticsBridge.AdEventType type, final Integer time) {
        if (trackingSession == null) {
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            // if not the main UI thread, post!
            handler.post(new SafeTask() {
                @Override
                final void execute() {
                    postSessionEvent(type, time);
                }
            });

            return;
        }

        try {
            MoatAnalyticsBridge.AdEvent ev = time != null
                    ? new MoatAnalyticsBridge.AdEvent(type, time)
                    : new MoatAnalyticsBridge.AdEvent(type);
            trackingSession.dispatchEvent(ev);
        } catch (WrappedException e) {
            // ignore
        }
    }

    /**
     * Apply the sound setting
     *
     * @param enableSound
     *         {@code true} if the sound is enabled.
     */
    final void applySound(final boolean enableSound) {
        // update the UI
        ImageAdView current = player.get();

        // The field is set even when no player is bound, so bindPlayer applies the setting later.
        soundEnabled.set(enableSound);
        if (current != null) {
            current.setSoundOn(enableSound);
        }

        if (isTrackingActive()) {
            final Double volume = enableSound
                    ? MoatAnalyticsBridge.AdEvent.VOLUME_FULL
                    : MoatAnalyticsBridge.AdEvent.VOLUME_MUTED;
            MoatAnalyticsBridge.postOnMainThread("sound toggle to: " + volume, new MoatAnalyticsBridge.ThrowingRunnable() {
                @Override public final void run() throws WrappedException {
                    trackingSession.setPlayerVolume(volume);
                }
            });
        }
    }

    /**
     * Pauses the ad.
     */
    final void pausePlayer() {
        ImageAdView imageAdView = this.player.get();
        if (imageAdView != null) {
            imageAdView.setPaused(true);
        }
    }

    /**
     * Resumes the ad.
     */
    final void resumePlayer() {
        ImageAdView imageAdView = this.player.get();

        if (imageAdView != null) {
            imageAdView.setPaused(false);
        }
    }

    /**
     * @return The current playback mode
     */
    final ScreenMode getPlayMode() {
        if (isFullScreen()) {
            return ScreenMode.FULL_SCREEN;
        }

        return ScreenMode.NORMAL;
    }

    /**
     * Enters full screen unless it is already shown
     */
    final void handleFullScreen(final int position) {
        if (fullScreenAd == null) {
            enterFullScreen(position);
        }
    }

    /**
     * @return The configuration of the current slot
     */
    final AdConfig.ImpressionConfig getTrackingConfig() {
        // Without a stored config a default one is returned; otherwise it is looked up by slot ID.
        final AdConfig config = beaconStore.getConfig();
        if (config == null) {
            // return the default config
            return new AdConfig.ImpressionConfig();
        }

        return config.getFormatConfig(slotId);
    }

    /**
     * @return The currently assigned item
     */
    @Nullable
    private AdResponse.Element getAdData() {
        AdSlot sizedAd = this.sizedAd.get();
        if (sizedAd == null) {
            return null;
        }

        return AdUtil.findAdUnit(sizedAd.ad, slotId);
    }

    /**
     * @return The state of full-screen
     */
    private boolean isFullScreen() {
        return this.fullScreenAd != null;
    }

    /**
     * Changes audio setting by user action
     */
    final void setSoundEnabled(boolean enableSound) {
        // The stored setting is read, changed and saved under stateLock, so concurrent toggles do
        // not overwrite each other's save. The player is updated afterwards, outside the lock.
        synchronized (stateLock) {
            SoundSettings settings = beaconStore.getSoundSettings();
            if (settings == null) {
                settings = new SoundSettings();
            }

            settings.soundSetting = enableSound ? ToggleState.ENABLED : ToggleState.DISABLED;
            beaconStore.setSoundSettings(settings);
        }
        applySound(enableSound);
    }

    /**
     * @return The state of tracking
     */
    private boolean isTrackingActive() {
        return this.trackingSession != null;
    }

    /**
     * Strings without "{{" are returned unchanged and the slot is not read. Otherwise four macros
     * are replaced, for example "{{SLOT_ID}}" becomes slotId. Any other macro stays as written.
     */
    private String expandMacros(String param) {
        if (!param.contains("{{")) {
            return param;
        }

        AdSlot sizedAd = this.sizedAd.get();
        return param.replace("{{CAMPAIGN_ID}}", Integer.toString(sizedAd.ad.manifest.videoSize.name))
                .replace("{{CREATIVE_ID}}", Integer.toString(sizedAd.ad.manifest.videoSize.id))
                .replace("{{APP_ID}}", AdManager.getInstance().config.appId)
                .replace("{{SLOT_ID}}", slotId);
    }

    /**
     * The slot is captured when the task is created, but the player is read when it runs. The task
     * quits quietly when no player or video view exists yet.
     */
    private Runnable createImpressionTask() {
        final AdSlot sizedAd = this.sizedAd.get();
        return new SafeTask() {
            @Override
            final void execute() {
                if (sizedAd.ad.manifest == null) {
                    return;
                }

                if (sizedAd.ad.manifest.endCard == null ||
                        sizedAd.ad.manifest.endCard.trigger == null) {
                    return;
                }

                ImageAdView player = PlaybackController.this.player.get();

                if (player == null) {
                    return;
                }

                if (player.getParent() == null) {
                    return;
                }

                Trigger trigger = sizedAd.ad.manifest.endCard.trigger;
                try {
                    MoatAnalyticsBridge.MoatFactory factory = MoatAnalyticsBridge.MoatFactory.create();
                    trackingSession = factory.createTracker(
                            new MoatAnalyticsBridge.ReactiveVideoTracker(trigger.id));

                    Map<String, String> metadata = new HashMap<>();
                    for (NameValue nv : trigger.items) {
                        metadata.put(expandMacros(nv.name), expandMacros(nv.value));
                    }

                    // The player's own duration wins when it is positive; otherwise the ad's
                    // declared duration is passed.
                    Integer duration =
                            player.duration > 0 ?
                                    Integer.valueOf(player.duration) :
                                    sizedAd.ad.manifest.durationMs;
                    trackingSession.trackVideoAd(metadata, duration, player);

                    // OnLoad triggers get their start event from onStart instead.
                    if (trigger.type == TrackingType.Impression) {
                        postSessionEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_START, null);
                    }
                } catch (WrappedException e) {
                    // ignore
                }
            }
        };
    }

    final void setListener(AdListenerDispatcher listener) {
        this.listener.set(listener);
    }

    /**
     * Starts the intent when run; used to park a click launch as a pending task.
     */
    static final class StartActivityTask extends SafeTask {
        private final Context context;
        private final Intent intent;

        StartActivityTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override final void execute() {
            context.startActivity(intent);
        }
    }

    /**
     * Read under stateLock so other threads see the latest transition.
     */
    public final FiveAdState getState() {
        synchronized (stateLock) {
            return state;
        }
    }
}
