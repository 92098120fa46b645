/*
 * Runs one ad slot from load to close: it puts the ad's overlay and button views into a container,
 * turns playback callbacks into beacons, tracking URLs and listener calls, and opens the landing
 * target on click. The state moves NOT_LOADED to LOADING in load, to LOADED in onLoaded, to
 * SHOWING in onStart and to CLOSED in handleClose, and any onError sets ERROR. Most callbacks need
 * the AdSlot that onLoaded stores, and report ASSERTION_ERROR when it is absent. Work is moved to
 * the main thread through mainHandler, and click handling builds its URL on a background thread.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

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
import com.elvovia.ad.AdResponse.*;

@SuppressWarnings("ConstantConditions")
class AdController implements TaskListener, AdEventListener {
    /**
     * Prefix of the assertion messages that are sent with error reports.
     */
    static final String TAG = "com.elvovia.ad.k";

    /**
     * Set by attachAdView and cleared with getAndSet(null) in handleClose; the delayed recovery
     * task compares against it to find out whether a close happened in between.
     */
    private final AtomicReference<AdOverlayView> adView = new AtomicReference<>(null);
    /**
     * Receives a callback for each lifecycle event; while it is null the beacons still go out but
     * no callback is made.
     */
    private final AtomicReference<AdListenerDispatcher> listener = new AtomicReference<>(null);
    /**
     * Sent with every beacon; it starts as true until load applies the AdManager sound setting.
     */
    final AtomicBoolean soundEnabled = new AtomicBoolean(true);
    /**
     * Null until onLoaded stores the slot; getAdId, fireEvent and the player callbacks all read
     * it.
     */
    final AtomicReference<AdSlot> sizedAd = new AtomicReference<>(null);
    final String slotId;
    final AdRequester beaconReporter;

    private final FrameLayout container;
    private final Context context;
    private final AdRepository storage;
    private final UrlBuilder urlBuilder;
    private final ResourceLoader adEventDispatcher;
    /**
     * Shared reference passed in by the constructor: load refuses to start while it holds a value,
     * onError reports it in place of its own code, and onUpdate reports each new value.
     */
    private final AtomicReference<MediaErrorType> pendingError;
    /**
     * Built from the app id and slot id in the constructor and sent with every beacon and error
     * report.
     */
    final CacheFileName adSession;
    /**
     * Chooses the click path in handleClick: AdManager.handleIntent on the worker thread, or a
     * redirect posted to the main thread.
     */
    private final boolean openDirectly;

    /**
     * Guards state and the adding and removing of the three button views; Java monitors are
     * reentrant, so onError can take it while a caller already holds it.
     */
    @NonNull
    private final Object lock = new Object();

    private FiveAdState state = FiveAdState.NOT_LOADED;

    /**
     * Verification entries gathered by onLoaded from the tracker list and the tracking events;
     * fireEvent and onPlayProgress scan them.
     */
    private final List<Verification> eventTriggers = new ArrayList<>();
    /**
     * These events refire their URLs on every occurrence, so each pause, resume, click or rewind
     * is counted.
     */
    private final Set<VideoEvent> unlimitedEvents = new HashSet<>(Arrays.asList(VideoEvent.CLICK_BEACON, VideoEvent.REWIND,
            VideoEvent.PAUSE, VideoEvent.RESUME));
    // for limited events: do not fire the same event URL for more than once.
    private EnumMap<VideoEvent, Set<String>> sentEvents = new EnumMap<>(VideoEvent.class);
    /**
     * Set the first time createBeaconExtras attaches the "pp" URL, so that URL goes with only one
     * beacon per controller, whichever of impression, click, view-through or AT_MS qualifies
     * first.
     */
    private boolean ppSent = false;
    /**
     * Makes the VIEW_THROUGH beacon and the VT_100 URLs fire once, even when looping calls
     * onViewThrough again.
     */
    private boolean viewThroughSent = false;
    /**
     * Makes the VIMP beacon fire once, when the position first reaches durationMs.
     */
    private boolean vimpSent = false;
    /**
     * Indexes 1 to 3 mark the quarter PLAY_TIME beacons sent by onUpdate.
     */
    private final boolean[] playTimeSent = new boolean[4];

    /**
     * Bound to the main looper in the constructor; the view, tracker and redirect work is posted
     * through it.
     */
    private final Handler mainHandler;

    /**
     * Counts recovery attempts since playback last resumed; onRecovered resets it.
     */
    private AtomicInteger recoveryCount = new AtomicInteger(0);
    /**
     * True while a delayed player reopen is scheduled; player errors that arrive in that window
     * are dropped.
     */
    private AtomicBoolean recovering = new AtomicBoolean(false);
    /** player tracker; not null once the start task has created it. */
    private MoatAnalyticsBridge.CustomTracker tracker = null;
    /**
     * Each tracker quartile event is sent at most once, and only while a tracker exists.
     */
    private boolean firstQuartileSent = false;
    private boolean midPointSent = false;
    private boolean thirdQuartileSent = false;

    /**
     * Button views that addOverlayViews creates when they are null, onViewThrough removes and
     * nulls, and replayAd brings back.
     */
    @Nullable
    private View topLeftView = null;
    @Nullable
    private View topRightView = null;
    @Nullable
    private FrameLayout bottomRightView = null;
    /**
     * When set, setSoundEnabled refreshes this end card's container in place of bottomRightView;
     * replayAd releases it and clears it.
     */
    @Nullable
    AdContainer endCard = null;

    /**
     * pending error seen on the last update; a new non-null value is reported once.
     */
    @Nullable
    private MediaErrorType lastError = null;

    /**
     * Does nothing before onLoaded has stored a slot, because the layout and button choice depend
     * on its sizes.
     */
    final void attachAdView(final AdOverlayView adOverlayView) {
        final AdSlot slot = sizedAd.get();
        if (null == slot) {
            return;
        }

        adView.set(adOverlayView);

        adOverlayView.setSoundOn(soundEnabled.get());

        // Width and height come from portraitSize; the right margin is landscape width minus left
        // minus in-feed width, e.g. 1080 - 40 - 1000 = 40.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                slot.portraitSize.width, slot.portraitSize.height);
        layoutParams.setMargins(slot.portraitSize.left, slot.portraitSize.top,
                slot.landscapeSize.width - slot.portraitSize.left - slot.inFeedSize.width,
                slot.landscapeSize.height - slot.portraitSize.top - slot.inFeedSize.height);
        container.addView(adOverlayView, layoutParams);
        // Starts the overlay before the impression task and the buttons are attached.
        adOverlayView.execute();
        // The tracker start task goes to the overlay only when the bridge is STARTED, no tracker
        // exists yet and the end card trigger type is OnLoad; an Impression trigger starts the
        // tracker from onStart instead.
        adOverlayView.setImpressionTask(
                MoatAnalyticsBridge.getStatus() == MoatStatus.STARTED
                        && tracker == null
                        && slot.ad.manifest.endCard != null
                        && slot.ad.manifest.endCard.trigger != null
                        && slot.ad.manifest.endCard.trigger.type == TrackingType.OnLoad ?
                createPlayerStartTask() : null);

        addOverlayViews(slot);
    }

    /**
     * Each of the three buttons is added only when its field is still null and its mode in the
     * slot's selected style is ALL_TIME or BEFORE_VIEW_THROUGH; called from attachAdView and
     * replayAd, and it does nothing without a slot or an overlay.
     */
    private void addOverlayViews(final AdSlot slot) {
        final AdOverlayView adOverlayView = adView.get();
        if (null == slot) {
            return;
        }
        if (null == adOverlayView) {
            return;
        }

        Element adBlock = AdUtil.findAdUnit(slot.ad, slotId);

        final Element.ElementStyle buttonStyle = slot.selectSize(adBlock);
        if (topLeftView == null && buttonStyle != null
                && (buttonStyle.vertical == Element.ElementMode.ALL_TIME
                || buttonStyle.vertical == Element.ElementMode.BEFORE_VIEW_THROUGH)) {
            //noinspection UnnecessaryLocalVariable
            final int left = (int) (slot.landscapeSize.width * buttonStyle.left);
            synchronized (lock) {
                topLeftView = ViewUtils.createTopLeftView(context, adOverlayView, this);
                FrameLayout.LayoutParams buttonLayout = ViewUtils.createLayoutParams(
                        Element.Corner.TOP_LEFT, left, 0,
                        slot.landscapeSize.width, slot.landscapeSize.height);
                container.addView(topLeftView, buttonLayout);
            }
        }

        if (topRightView == null && buttonStyle != null
                && (buttonStyle.horizontal == Element.ElementMode.ALL_TIME
                || buttonStyle.horizontal == Element.ElementMode.BEFORE_VIEW_THROUGH)) {
            //noinspection UnnecessaryLocalVariable
            final int top = (int) (slot.landscapeSize.width * buttonStyle.top);
            synchronized (lock) {
                topRightView = ViewUtils.createTopRightView(context, adOverlayView, this);
                FrameLayout.LayoutParams buttonLayout = ViewUtils.createLayoutParams(
                        Element.Corner.TOP_RIGHT, top, 0,
                        slot.landscapeSize.width, slot.landscapeSize.height);
                container.addView(topRightView, buttonLayout);
            }
        }

        if (bottomRightView == null && buttonStyle != null
                && (buttonStyle.mode == Element.ElementMode.ALL_TIME
                || buttonStyle.mode == Element.ElementMode.BEFORE_VIEW_THROUGH)) {
            //noinspection UnnecessaryLocalVariable
            final int right = (int) (slot.landscapeSize.width * buttonStyle.right);
            // The container is created outside the lock; applySoundState calls the same setup
            // again later to refresh it when sound changes.
            bottomRightView = new FrameLayout(context);
            ViewUtils.setupBottomRightView(context, bottomRightView, this);
            synchronized (lock) {
                FrameLayout.LayoutParams buttonLayout = ViewUtils.createLayoutParams(
                        Element.Corner.BOTTOM_RIGHT, right, 0,
                        slot.portraitSize.left + slot.inFeedSize.width,
                        slot.portraitSize.top + slot.inFeedSize.height);
                container.addView(bottomRightView, buttonLayout);
            }
        }
    }

    /**
     * Returns false on a pending error, on a state other than NOT_LOADED or on an SDK below 14,
     * and each failure goes through onError, which leaves the state at ERROR.
     */
    final boolean load() {
        MediaErrorType errorCode = pendingError.get();
        if (null != errorCode) {
            onError(errorCode, 0, null);
            return false;
        }

        // Sends any beacons still queued from earlier, once storage reports ready.
        if (storage.isReady()) {
            beaconReporter.flush();
        }

        // The check and the change happen under one lock, so only one load call wins; a second one
        // reports INVALID_STATE and moves the state to ERROR.
        synchronized (lock) {
            if (state != FiveAdState.NOT_LOADED) {
                onError(MediaErrorType.INVALID_STATE, 0, null);
                return false;
            }
            state = FiveAdState.LOADING;
        }

        // This check comes after the state is already LOADING, so an old OS ends in ERROR through
        // onError.
        if (Build.VERSION.SDK_INT < 14) {
            onError(MediaErrorType.UNSUPPORTED_OS_VERSION, 0, null);
            return false;
        }

        // Applies the global sound setting to the views and tracker without storing it again.
        setSoundEnabled(AdManager.getInstance().isSoundEnabled());

        return true;
    }

    /**
     * Stores the slot and its triggers before the state check, so both remain set even when
     * INVALID_STATE is reported; after that come the LOAD beacon, the LOADED URLs, notifyLoad and
     * a PreparedEvent.
     */
    final void onLoaded(final AdSlot slot) {
        sizedAd.set(slot);
        if (slot.ad.manifest.trackerList != null) {
            eventTriggers.addAll(slot.ad.manifest.trackerList);
        }
        if (slot.ad.manifest.trackingInfo != null
                && slot.ad.manifest.trackingInfo.events != null) {
            eventTriggers.addAll(slot.ad.manifest.trackingInfo.events);
        }

        synchronized (lock) {
            if (state != FiveAdState.LOADING) {
                onError(MediaErrorType.INVALID_STATE, 0, null);
                return;
            }
            state = FiveAdState.LOADED;
        }

        Map<String, String> extras = new HashMap<>();

        beaconReporter.trackEvent(slot.ad, slot.format, adSession, slotId, slot.timestamp,
                soundEnabled.get(), 0, EventType.LOAD, getScreenMode(), extras);
        fireEvent(VideoEvent.LOADED);

        AdListenerDispatcher listener = this.listener.get();
        if (listener != null) {
            listener.notifyLoad();
        }

        // Passes this controller as the TaskListener, so a failing resource comes back through
        // onResult.
        adEventDispatcher.load(slot.ad, this, new LoadOptions.PreparedEvent());
    }

    /**
     * Sets ERROR from any state, which is what lets a later handleClose go through; the slot
     * fields in the report are null before onLoaded.
     */
    final void onError(MediaErrorType errorCode, @Nullable Integer position, @Nullable String message) {
        synchronized (lock) {
            state = FiveAdState.ERROR;
        }

        // if we already have a pending error assigned then overwrite it
        MediaErrorType pendingError = this.pendingError.get();
        if (null != pendingError) {
            errorCode = pendingError;
        }

        AdSlot adSlot = sizedAd.get();

        beaconReporter.sendErrorReport(adSession, slotId, errorCode, message,
                adSlot != null ? adSlot.ad : null,
                adSlot != null ? adSlot.format : null,
                adSlot != null ? adSlot.timestamp : null,
                soundEnabled.get(),
                position);
        fireEvent(VideoEvent.ERROR);

        // Drops the ad's entry from storage only when the manifest has tracking info and the slot
        // is not cancelled.
        if (adSlot != null) {
            if (adSlot.ad.manifest.trackingInfo != null
                    && !adSlot.cancelled) {
                storage.removeAd(adSlot.ad.manifest.videoSize);
            }
        }

        // dispatch event
        AdListenerDispatcher listener = this.listener.get();
        if (listener != null) {
            // The listener gets the code as mapped by getListenerErrorCode, not the internal enum.
            listener.notifyError(MediaErrorType.getListenerErrorCode(errorCode));
        }
    }

    /**
     * The listener and sound state are read and CLICK_BEACON fired on the calling thread; storage,
     * URL building and intent setup run on a new thread, and most activity starts are posted back
     * to the main thread.
     */
    final void handleClick(final int position) {
        AdSlot adSlot = sizedAd.get();
        if (null == adSlot) {
            onError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onClick()");
            return;
        }

        final AdSlot slot = sizedAd.get();
        if (null == slot) {
            onError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onClick()");
            return;
        }

        // dispatch event async
        final AdListenerDispatcher listener = this.listener.get();
        final boolean soundOn = this.soundEnabled.get();

        final Tracking tracking = slot.ad.manifest.trackingInfo;

        // CLICK_BEACON is in unlimitedEvents, so every click fires its URLs again.
        fireEvent(VideoEvent.CLICK_BEACON);

        new Thread(new SafeTask() {
            @Override
            final void execute() {
                // The "pp" URL is attached only when the tracking beacon type is CLICK and it was
                // not sent before.
                Map<String, String> extras = createBeaconExtras(tracking,
                        tracking != null && tracking.beacon != null
                                && tracking.beacon.type == Tracking.EventType.CLICK);

                // When tracking exists but has no name, the worker stops here: no redirect and no
                // click callback, although CLICK_BEACON has already fired.
                if (null != tracking) {
                    if (null == tracking.name) {
                        return;
                    }
                    extras.put("to", tracking.name);
                }
                // "tp" carries the REDIRECT event code and "sm" the screen mode code.
                extras.put("tp", EventType.REDIRECT.code + "");
                extras.put("sm", getScreenMode().code + "");

                // The result of replaceAd becomes the conversion flag of the bid URL.
                boolean conversion = storage.replaceAd(slotId, slot.ad.manifest.videoSize);
                String bidUrl = urlBuilder.buildBidUrl("bc", slot.ad, slot.format, adSession, slotId,
                        slot.timestamp, soundOn, position, conversion, extras);

                final Uri landingUri = Uri.parse(bidUrl);
                final Intent intent = new Intent(Intent.ACTION_VIEW, landingUri);
                // The new-task flag lets startActivity work from a Context that is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // When the configured appId equals the literal "YOUR_APP_ID", the start is queued
                // on AdManager, and the main thread then notifies the listener and calls
                // enqueue(null).
                if (AdManager.getInstance().config.appId.equals("YOUR_APP_ID")) {
                    // let AdManager start the activity
                    AdManager.getInstance().enqueue(new StartActivityTask(context, intent));
                    mainHandler.post(new SafeTask() {
                        @Override
                        final void execute() {
                            //dispatch event async
                            if (null != listener) {
                                listener.notifyClick();
                            }
                            AdManager.getInstance().enqueue(null);
                        }
                    });
                    return;
                }

                // On this path the intent goes to AdManager and the listener is called on the
                // worker thread, not the main thread.
                if (openDirectly) {
                    AdManager.getInstance().handleIntent(slotId, intent);
                    if (null != listener) {
                        listener.notifyClick();
                    }
                } else {
                    mainHandler.post(new SafeTask() {
                        @Override
                        final void execute() {

                            // Browser opens the bid URL, webview does nothing, BEACON only sends
                            // the redirect beacon, and REDIRECT_TO_APP tries the manifest
                            // landingUrl as an intent URI.
                            RedirectType redirectType = slot.ad.manifest.redirectType;
                            if (redirectType == RedirectType.REDIRECT_IN_BROWSER) {
                                context.startActivity(intent);
                            } else if (redirectType == RedirectType.REDIRECT_IN_WEBVIEW) {
                                // no action for webview redirects
                            } else if (redirectType == RedirectType.BEACON) {
                                sendRedirectBeacon(position);
                            } else if (redirectType == RedirectType.REDIRECT_TO_APP) {
                                String appUrl = slot.ad.manifest.landingUrl;
                                boolean redirect = false;
                                if (appUrl != null) {
                                    // The redirect beacon is sent before the attempt, so it goes
                                    // out even when the browser fallback is used.
                                    sendRedirectBeacon(position);
                                    try {
                                        // This local intent shadows the outer one only inside the
                                        // try; the fallback below still uses the bid-URL intent.
                                        Intent intent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                                        // The browsable category, the cleared component and
                                        // selector, and the removed URI grant flags make the
                                        // parsed intent resolve through implicit browsable
                                        // matching and carry no URI permission grants.
                                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                        intent.setComponent(null);
                                        if (Build.VERSION.SDK_INT >= 15) {
                                            intent.setSelector(null);
                                        }
                                        intent.setFlags(intent.getFlags()
                                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                        context.startActivity(intent);
                                        redirect = true;
                                    } catch (Throwable e) {
                                    }
                                }
                                // fall back to the browser when the app could not be opened
                                if (!redirect) {
                                    context.startActivity(intent);
                                }
                            }

                            //dispatch event async
                            if (null != listener) {
                                // Called after every redirect type, the webview case included.
                                listener.notifyClick();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Accepts LOADED, SHOWING or ERROR; since the first close sets CLOSED, a second close reports
     * INVALID_STATE and leaves the state at ERROR.
     */
    final void handleClose(final int position) {
        synchronized (lock) {
            if (state != FiveAdState.LOADED
                    && state != FiveAdState.SHOWING
                    && state != FiveAdState.ERROR) {
                onError(MediaErrorType.INVALID_STATE, position, null);
                return;
            }
            state = FiveAdState.CLOSED;
        }

        AdSlot adSlot = sizedAd.get();
        if (null == adSlot) {
            onError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onClose()");
            return;
        }
        // The dispatcher gets the CloseEvent before the CLOSE beacon and the view teardown.
        adEventDispatcher.load(adSlot.ad, this, new LoadOptions.CloseEvent());

        beaconReporter.trackEvent(adSlot.ad, adSlot.format, adSession, slotId, adSlot.timestamp,
                soundEnabled.get(), position, EventType.CLOSE, getScreenMode(), null);
        fireEvent(VideoEvent.CLOSE);

        sendPlayerEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_STOPPED, position);

        // Clearing the reference before releasing makes any scheduled recovery task see a
        // different overlay and stop.
        final AdOverlayView adOverlayView = adView.getAndSet(null);
        if (adOverlayView != null) {
            adOverlayView.releaseQuietly();
        }

        // release sub-views from container
        container.removeAllViews();

        // dispatch event
        AdListenerDispatcher listener = this.listener.get();
        if (listener != null) {
            listener.notifyClose();
        }
        if (hasTracker()) {
            // The tracker is stopped on the main thread through the bridge.
            MoatAnalyticsBridge.postOnMainThread("stop tracking", new MoatAnalyticsBridge.ThrowingRunnable() {
                @Override
                public final void run() throws WrappedException {
                    tracker.stopTracking();
                }
            });
        }
    }

    @Override
    public final void onStart() {
        // Only LOADED may start; the slot timestamp set below is sent with every later beacon of
        // this slot.
        synchronized (lock) {
            if (this.state != FiveAdState.LOADED) {
                onError(MediaErrorType.INVALID_STATE, 0, null);
                return;
            }
            this.state = FiveAdState.SHOWING;
        }

        AdSlot slot = sizedAd.get();
        if (null == slot) {
            onError(MediaErrorType.ASSERTION_ERROR, 0, TAG + ": sizedAd is null on onStart()");
            return;
        }

        slot.timestamp = System.currentTimeMillis();

        Tracking tracking = slot.ad.manifest.trackingInfo;

        // The "pp" URL joins the impression beacon only when the tracking beacon type is
        // IMPRESSION.
        Map<String, String> extras = createBeaconExtras(tracking,
                tracking != null && tracking.beacon != null
                        && tracking.beacon.type == Tracking.EventType.IMPRESSION);

        beaconReporter.trackEvent(slot.ad, slot.format, adSession, slotId, slot.timestamp,
                soundEnabled.get(), 0, EventType.IMPRESSION, getScreenMode(), extras);

        fireEvent(VideoEvent.IMPRESSION);

        // For a slot that is not cancelled, tracking info removes the ad from storage, otherwise a
        // TYPE_TWO skip offset adds it; queued beacons are then flushed.
        if (!slot.cancelled) {
            if (tracking != null) {
                storage.removeAd(slot.ad.manifest.videoSize);
            } else if (slot.ad.manifest.skipOffset == ValueType.TYPE_TWO) {
                storage.addAd(slot.ad.manifest.videoSize);
            }
            beaconReporter.flush();
        }

        // dispatch event
        AdListenerDispatcher listener = this.listener.get();
        if (listener != null) {
            listener.notifyStart();
        }

        if (MoatAnalyticsBridge.getStatus() == MoatStatus.STARTED
                && slot.ad.manifest.endCard != null
                && slot.ad.manifest.endCard.trigger != null) {

            // An Impression trigger creates the tracker on the main thread here; other trigger
            // types only send AD_EVT_START, which does nothing while no tracker exists.
            if (slot.ad.manifest.endCard.trigger.type == TrackingType.Impression) {
                // start tracking only if no tracker exists yet
                if (tracker == null) {
                    mainHandler.post(createPlayerStartTask());
                }
            } else {
                sendPlayerEventValue(MoatAnalyticsBridge.AdEventType.AD_EVT_START, null);
            }
        }
    }

    @Override
    public final void onPause(final int position) {
        // Sends the PAUSE beacon, refires the PAUSE URLs, reports paused to the tracker and
        // notifies the listener.
        AdSlot adSlot = sizedAd.get();
        if (null == adSlot) {
            onError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onPause()");
            return;
        }

        beaconReporter.trackEvent(adSlot.ad, adSlot.format, adSession, slotId, adSlot.timestamp,
                soundEnabled.get(), position, EventType.PAUSE, getScreenMode(), null);
        fireEvent(VideoEvent.PAUSE);

        sendPlayerEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_PAUSED, position);

        // dispatch event
        AdListenerDispatcher listener = this.listener.get();
        if (listener != null) {
            listener.notifyPause();
        }
    }

    @Override
    public final void onResume(final int position) {
        // Same sequence as onPause, with the RESUME beacon and the tracker playing event.
        AdSlot adSlot = sizedAd.get();
        if (null == adSlot) {
            onError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onResume()");
            return;
        }

        beaconReporter.trackEvent(adSlot.ad, adSlot.format, adSession, slotId, adSlot.timestamp,
                soundEnabled.get(), position, EventType.RESUME, getScreenMode(), null);
        fireEvent(VideoEvent.RESUME);

        sendPlayerEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_PLAYING, position);

        // dispatch event
        AdListenerDispatcher listener = this.listener.get();
        if (listener != null) {
            listener.notifyResume();
        }
    }

    /**
     * The screen mode is always NORMAL; it goes with every beacon and as "sm" on clicks.
     */
    private static ScreenMode getScreenMode() {
        return ScreenMode.NORMAL;
    }

    @Override
    public void onUpdate(final int position) {
        // Called with the playback position in the same milliseconds as durationMs; it runs error,
        // VIMP and quarter checks, then the progress URLs and a ProgressEvent.
        AdSlot adSlot = sizedAd.get();
        if (null == adSlot) {
            onError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onUpdate()");
            return;
        }

        // report a newly set pending error
        MediaErrorType errorCode = pendingError.get();
        // Only a change is reported: null to X reports X, X again does nothing, and X, null, X
        // reports X twice.
        if (null != errorCode && lastError != errorCode) {
            onError(errorCode, position, null);
        }
        lastError = errorCode;

        // VIMP needs a positive durationMs and is flushed at once rather than left in the queue.
        if (adSlot.ad.manifest.durationMs != null
                && adSlot.ad.manifest.durationMs > 0
                && position >= adSlot.ad.manifest.durationMs
                && !vimpSent) {

            vimpSent = true;

            beaconReporter.trackEvent(adSlot.ad, adSlot.format, adSession, slotId,
                    adSlot.timestamp, this.soundEnabled.get(), position, EventType.VIMP,
                    getScreenMode(), null);
            beaconReporter.flush();
        }

        // Quarter beacons run only when priority is at least 10000; with 20000 the marks are 5000,
        // 10000 and 15000, and a first update at 12000 sends two beacons in the same call.
        if (adSlot.ad.manifest.priority.intValue() >= 10000) {
            for (int i = 1; i < 4; ++i) {
                if (position >= adSlot.ad.manifest.priority.intValue() * i / 4
                        && !playTimeSent[i]) {
                    playTimeSent[i] = true;
                    beaconReporter.trackEvent(adSlot.ad, adSlot.format, adSession, slotId,
                            adSlot.timestamp, soundEnabled.get(), position,
                            EventType.PLAY_TIME, getScreenMode(), null);
                }
            }
        }

        onPlayProgress(position);
        // The dispatcher gets the current position with each update.
        adEventDispatcher.load(adSlot.ad, this, new LoadOptions.ProgressEvent(position));
    }

    @Override
    public void onViewThrough(int position) {
        // Can run more than once when the ad loops; the beacon and VT_100 are still sent once,
        // while button removal, storage, listener and loop handling run every time.
        AdSlot adSlot = sizedAd.get();
        if (null == adSlot) {
            onError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onViewThrough()");
            return;
        }

        Tracking tracking = adSlot.ad.manifest.trackingInfo;

        Map<String, String> extras = createBeaconExtras(tracking,
                tracking != null && tracking.beacon != null
                        && tracking.beacon.type == Tracking.EventType.VIEW_THROUGH);

        if (!viewThroughSent) {
            viewThroughSent = true;
            beaconReporter.trackEvent(adSlot.ad, adSlot.format, adSession, slotId,
                    adSlot.timestamp, soundEnabled.get(), position, EventType.VIEW_THROUGH,
                    getScreenMode(), extras);
            fireEvent(VideoEvent.VT_100);
        }

        AdSlot slot = sizedAd.get();
        AdOverlayView adOverlayView = adView.get();

        // Each button is removed and nulled under the lock so that addOverlayViews can bring it
        // back on replay.
        if (slot != null && adOverlayView != null) {
            synchronized (lock) {
                if (topLeftView != null) {
                    container.removeView(topLeftView);
                    topLeftView = null;
                }
            }
            synchronized (lock) {
                if (topRightView != null) {
                    container.removeView(topRightView);
                    topRightView = null;
                }
            }
            synchronized (lock) {
                if (bottomRightView != null) {
                    container.removeView(bottomRightView);
                    bottomRightView = null;
                }
            }
        }

        // A skip offset of 0, TYPE_ONE or TYPE_THREE adds the ad to storage at view-through.
        // TYPE_TWO is added at impression instead, in onStart, when there is no tracking info.
        if ((adSlot.ad.manifest.skipOffset == 0
                || adSlot.ad.manifest.skipOffset == ValueType.TYPE_ONE
                || adSlot.ad.manifest.skipOffset == ValueType.TYPE_THREE)
                && !adSlot.cancelled) {

            storage.addAd(adSlot.ad.manifest.videoSize);
            beaconReporter.flush();
        }


        // dispatch event
        AdListenerDispatcher listener = this.listener.get();
        if (listener != null) {
            listener.notifyViewThrough();
        }

        // The loop mode comes from the slot's ad unit movie and is NONE without one; with a
        // beacon, replay sends REPLAY and REWIND, without one the replay is silent.
        Element currentBlock = findAdBlock();
        Element.LoopMode loopMode = (currentBlock == null || currentBlock.movie == null) ?
                Element.LoopMode.NONE : currentBlock.movie.loopMode;

        switch (loopMode) {
            case REPLAY_WITH_BEACON:
                replay(position);
                break;
            case REPLAY_WITHOUT_BEACON:
                replayAd(position, false);
                break;
        }

        // send AD_EVT_COMPLETE on view-through
        sendPlayerEventValue(MoatAnalyticsBridge.AdEventType.AD_EVT_COMPLETE, null);
        adEventDispatcher.load(adSlot.ad, this, new LoadOptions.CompleteEvent());
    }

    @Override
    public final void onPlayerError(final int position, final ExtractorException exc) {
        // recovery is only attempted while the view and a cancelled slot exist
        AdOverlayView adOverlayView = adView.get();
        final AdSlot slot = sizedAd.get();
        if (adOverlayView == null
                || slot == null || !slot.cancelled) {
            onError(MediaErrorType.MOVIE_PLAYER_ERROR, position, TAG + ": exc=" + exc);
            handleClose(adOverlayView != null
                    ? adOverlayView.getPosition() : 0);
            return;
        }
        final AdOverlayView overlay = adOverlayView;
        // Only one reopen can be scheduled at a time.
        if (!recovering.compareAndSet(false, true)) {
            return;
        }
        final int retry = recoveryCount.getAndIncrement();
        // Attempts 0 to 4 are scheduled and the sixth error gives up; the count stays at 5 or more
        // until onRecovered, so later errors fail at once too.
        if (retry >= 5) {
            recovering.set(false);
            onError(MediaErrorType.MOVIE_PLAYER_ERROR_CONTENT_PLAYER, position, null);
            return;
        }
        // The stall beacon and the listener callback go out only on the first attempt of a run,
        // because onRecovered resets the count to zero after playback resumes.
        if (retry == 0) {
            beaconReporter.trackEvent(slot.ad, slot.format, adSession, slotId, slot.timestamp,
                    soundEnabled.get(), position, EventType.STALLED, getScreenMode(), null);
            AdListenerDispatcher listener = this.listener.get();
            if (listener != null) {
                listener.notifyStalled();
            }
        }
        // Backoff doubles each attempt: 2000 ms, 4000 ms, 8000 ms, 16000 ms, then 32000 ms.
        final double duration = Math.pow(2.0, retry + 1) * 1000.0;
        mainHandler.postDelayed(new SafeTask() {
            @Override
            final void execute() {
                recovering.set(false);
                // A close in the meantime released the overlay and let it go: nothing reopens.
                if (adView.get() != overlay) {
                    return;
                }
                // No reopen is needed when the player has already come back by itself.
                if (overlay.isPrepared() || overlay.isPlayerReady()) {
                    return;
                }
                overlay.openPlayer();
            }
        }, (long) duration);
    }

    @Override
    public final void onRecovered(final int position) {
        AdSlot slot = getSizedAd();

        // The count is cleared whether or not a beacon follows; RECOVERED and notifyRecovered go
        // out only when at least one attempt was made.
        int recoveryCount = this.recoveryCount.getAndSet(0);
        if (recoveryCount > 0 && slot != null) {
            beaconReporter.trackEvent(slot.ad, slot.format, adSession, slotId, slot.timestamp,
                    soundEnabled.get(), position, EventType.RECOVERED, getScreenMode(), null);
            AdListenerDispatcher listener = this.listener.get();
            if (listener != null) {
                listener.notifyRecovered();
            }
        }
    }

    /**
     * Releases the end card, brings back the buttons, optionally sends REPLAY with REWIND, tells
     * the tracker playback restarts at 0, calls recover on the overlay and notifies the listener.
     */
    private void replayAd(final int position, boolean sendEvent) {
        AdSlot adSlot = sizedAd.get();
        if (null == adSlot) {
            onError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onReplay()");
            return;
        }

        if (endCard != null) {
            endCard.release();
        }
        endCard = null;

        addOverlayViews(adSlot);

        if (sendEvent) {
            beaconReporter.trackEvent(adSlot.ad, adSlot.format, adSession, slotId, adSlot.timestamp,
                    soundEnabled.get(), position, EventType.REPLAY, getScreenMode(), null);
            fireEvent(VideoEvent.REWIND);
        }

        sendPlayerEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_PLAYING, 0);

        AdOverlayView overlay = adView.get();
        if (overlay != null) {
            overlay.recover();
        }

        AdListenerDispatcher listener = this.listener.get();
        if (listener != null) {
            listener.notifyReplay();
        }
    }

    /**
     * Returns the manifest title, or null before onLoaded.
     */
    final String getAdId() {
        AdSlot slot = sizedAd.get();
        if (null == slot) {
            return null;
        } else {
            return slot.ad.manifest.title;
        }
    }

    private void onPlayProgress(int position) {
        AdSlot slot = sizedAd.get();
        if (null == slot) {
            return;
        }

        AdResponse adResponse = slot.ad.manifest;

        // The AT_MS beacon needs a set offset and a position strictly past it; createBeaconExtras
        // sets ppSent, so it fires once.
        if (adResponse.trackingInfo != null
                && adResponse.trackingInfo.beacon != null
                && adResponse.trackingInfo.beacon.type == Tracking.EventType.AT_MS
                && !ppSent
                && adResponse.trackingInfo.beacon.offset != null
                && position > adResponse.trackingInfo.beacon.offset) {
            Map<String, String> extras = createBeaconExtras(adResponse.trackingInfo, true);
            beaconReporter.trackEvent(slot.ad, slot.format, adSession, slotId, slot.timestamp,
                    soundEnabled.get(), position, EventType.PLAY_TIME, getScreenMode(), extras);
        }

        // The quarter marks use priority with integer division: with 20000, VT_25 fires once the
        // position is past 5000; fireEventUrl drops repeats, so each URL goes out once.
        for (Verification trigger : eventTriggers) {
            if ((trigger.event == VideoEvent.VT_25 && position > adResponse.priority * 1 / 4)
                    || (trigger.event == VideoEvent.VT_50 && position > adResponse.priority * 2 / 4)
                    || (trigger.event == VideoEvent.VT_75 && position > adResponse.priority * 3 / 4)
                    || (trigger.event == VideoEvent.TIME_IN_MS
                    && trigger.offset != null && position > trigger.offset)) {
                fireEventUrl(trigger.event, trigger.url);
            }
        }

        // send AD_EVT_FIRST_QUARTILE, AD_EVT_MID_POINT and AD_EVT_THIRD_QUARTILE to the tracker
        if (hasTracker()) {
            if (position > adResponse.priority * 1 / 4 && !firstQuartileSent) {
                firstQuartileSent = true;
                sendPlayerEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_FIRST_QUARTILE, position);
            }
            if (position > adResponse.priority * 2 / 4 && !midPointSent) {
                midPointSent = true;
                sendPlayerEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_MID_POINT, position);
            }
            if (position > adResponse.priority * 3 / 4 && !thirdQuartileSent) {
                thirdQuartileSent = true;
                sendPlayerEvent(MoatAnalyticsBridge.AdEventType.AD_EVT_THIRD_QUARTILE, position);
            }
        }
    }

    @Nullable
    final AdSlot getSizedAd() {
        return sizedAd.get();
    }

    final void setListener(AdListenerDispatcher listener) {
        this.listener.set(listener);
    }

    /**
     * The error is reported before closing. onError moves the state to ERROR, which handleClose
     * accepts, so the close goes through from any prior state.
     */
    @Override
    public final void onResult(AdManifestState manirestState, CacheEntry entry, MediaErrorType errorCode) {
        // The same overlay position is used for the error report and for the close that follows;
        // storage gets the result last.
        AdOverlayView overlayView = adView.get();
        onError(errorCode, overlayView != null ? overlayView.getPosition() : 0,"onInaccessibleResourceFound");
        handleClose(overlayView != null ? overlayView.getPosition() : 0);
        storage.onResult(manirestState, entry, errorCode);
    }

    final void setSoundEnabled(boolean value) {
        // The sound button lives in the end card container when there is one, otherwise in
        // bottomRightView; this path does not store the setting.
        FrameLayout bottomRightViewTemp = null;
        AdContainer endCardTemp = endCard;
        if (endCardTemp != null) {
            bottomRightViewTemp = endCardTemp.getContainerView();
        } else {
            bottomRightViewTemp = bottomRightView;
        }

        applySoundState(value, bottomRightViewTemp);
    }

    final void setSoundEnabledWithLayout(boolean value, @Nullable FrameLayout layout) {
        // Stores the choice in the repository's sound settings under the lock, creating settings
        // when none exist, then applies it to the given layout.
        synchronized (lock) {
            SoundSettings settings = storage.getSoundSettings();
            if (settings == null) {
                settings = new SoundSettings();
            }
            settings.soundSetting = value ? ToggleState.ENABLED : ToggleState.DISABLED;
            storage.setSoundSettings(settings);
        }
        applySoundState(value, layout);
    }

    @NonNull
    private Map<String, String> createBeaconExtras(@Nullable Tracking tracking, boolean conditionMet) {
        Map<String, String> extras = new HashMap<>();
        if (tracking == null) {
            return extras;
        }

        // The "pp" URL is attached only while unsent, with a beacon present and the caller's
        // condition true; otherwise the map stays empty.
        if (!ppSent && tracking.beacon != null && conditionMet) {
            ppSent = true;
            extras.put("pp", tracking.beacon.url);
        }

        return extras;
    }

    final FiveAdState getState() {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * Does nothing before onLoaded and fires every trigger whose event matches, in list order.
     */
    private void fireEvent(final VideoEvent event) {
        if (null == sizedAd.get()) {
            return;
        }
        for (Verification ready : eventTriggers) {
            if (ready.event == event) {
                fireEventUrl(event, ready.url);
            }
        }
    }

    /**
     * Limited events fire once per event and URL pair: a second VT_25 with the same URL is
     * dropped, while a new URL for it still fires.
     */
    private void fireEventUrl(final VideoEvent event, String url) {
        if (unlimitedEvents.contains(event)) {
            beaconReporter.requestCustom(url);
        } else {
            if (!sentEvents.containsKey(event)) {
                sentEvents.put(event, new HashSet<String>());
            }
            if (sentEvents.get(event).add(url)) {
                beaconReporter.requestCustom(url);
            }
        }
    }

    private void sendPlayerEvent(final MoatAnalyticsBridge.AdEventType eventType, final int position) {
        // Boxes the position so it is always sent as the event's value.
        sendPlayerEventValue(eventType, position);
    }

    // dispatch a player event to the tracker on the main thread
    private void sendPlayerEventValue(final MoatAnalyticsBridge.AdEventType eventType, final Integer value) {
        // Off the main thread the call posts itself to mainHandler and runs there; a null value
        // builds an event without one, and tracker failures are swallowed.
        if (tracker == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                MoatAnalyticsBridge.AdEvent event;
                if (value != null) {
                    event = new MoatAnalyticsBridge.AdEvent(eventType, value);
                } else {
                    event = new MoatAnalyticsBridge.AdEvent(eventType);
                }
                tracker.dispatchEvent(event);
            } catch (WrappedException e) {
                // tracking failures are ignored
            }
        } else {
            mainHandler.post(new SafeTask() {
                @Override
                final void execute() {
                    sendPlayerEventValue(eventType, value);
                }
            });
        }
    }

    private void applySoundState(final boolean value, @Nullable FrameLayout layout) {
        // The flag is stored before the overlay and layout are updated, so later beacons carry the
        // new value.
        final AdOverlayView overlayView = adView.get();

        soundEnabled.set(value);

        if (overlayView != null) {
            overlayView.setSoundOn(value);
        }

        if (layout != null) {
            ViewUtils.setupBottomRightView(context, layout, this);
        }


        // set tracker volume
        if (hasTracker()) {
            // The tracker only gets full or muted volume, set on the main thread.
            final Double volume = value ?
                    MoatAnalyticsBridge.AdEvent.VOLUME_FULL : MoatAnalyticsBridge.AdEvent.VOLUME_MUTED;
            MoatAnalyticsBridge.postOnMainThread("sound toggle to: " + volume, new MoatAnalyticsBridge.ThrowingRunnable() {
                @Override
                public final void run() throws WrappedException {
                    tracker.setPlayerVolume(volume);
                }
            });
        }
    }

    private boolean hasTracker() {
        return tracker != null;
    }

    // create the task that starts player tracking
    private Runnable createPlayerStartTask() {
        final AdSlot slot = sizedAd.get();
        return new SafeTask() {
            @Override
            final void execute() {
                if (slot.ad.manifest == null ||
                        slot.ad.manifest.endCard == null ||
                        slot.ad.manifest.endCard.trigger == null) {
                    return;
                }
                AdOverlayView overlay = adView.get();
                if (overlay == null) {
                    return;
                }
                if (overlay.getPlayer() == null) {
                    return;
                }
                Trigger trigger = slot.ad.manifest.endCard.trigger;
                try {
                    MoatAnalyticsBridge.MoatFactory moatFactory = MoatAnalyticsBridge.MoatFactory.create();
                    MoatAnalyticsBridge.ReactiveVideoTracker videoTracker = new MoatAnalyticsBridge.ReactiveVideoTracker(trigger.id);
                    // hasTracker, the quartile events and the volume updates all stay inactive
                    // until this assignment succeeds.
                    tracker = moatFactory.createTracker(videoTracker);

                    Map<String, String> metadata = new HashMap<>();
                    for (NameValue entry : trigger.items) {
                        metadata.put(replaceMacros(entry.name), replaceMacros(entry.value));
                    }
                    // The overlay duration is used when positive, else manifest priority; e.g. 0
                    // and 20000 gives 20000.
                    Integer duration = overlay.duration > 0 ? Integer.valueOf(overlay.duration) : slot.ad.manifest.priority;
                    tracker.trackVideoAd(metadata, duration, overlay);

                    // Only an Impression trigger sends START here; for other trigger types onStart
                    // sends it to the existing tracker.
                    if (trigger.type == TrackingType.Impression) {
                        sendPlayerEventValue(MoatAnalyticsBridge.AdEventType.AD_EVT_START, null);
                    }
                } catch (WrappedException e) {
                }
            }
        };
    }

    @SuppressWarnings({"ConstantConditions", "ConstantIfStatement"})
    private void sendRedirectBeacon(final int position) {
        // Sends the REDIRECT beacon for the browser, beacon and app redirect types in handleClick.
        AdSlot slot = sizedAd.get();
        if (null == slot) {
            onError(MediaErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on sendRedirectBeacon()");
            return;
        }
        beaconReporter.trackEvent(slot.ad, slot.format, adSession, slotId, slot.timestamp,
                soundEnabled.get(), position, EventType.REDIRECT, getScreenMode(), null);
    }

    // replace placeholders with campaign, creative, app and slot ids
    private String replaceMacros(String s) {
        // Strings without "{{" are returned as they are; otherwise the campaign, creative, app and
        // slot tokens are replaced, campaign and creative coming from the integers videoSize.name
        // and videoSize.id.
        if (!s.contains("{{")) {
            return s;
        }
        AdSlot slot = this.sizedAd.get();
        return s
                .replace("{{CAMPAIGN_ID}}", Integer.toString(slot.ad.manifest.videoSize.name))
                .replace("{{CREATIVE_ID}}", Integer.toString(slot.ad.manifest.videoSize.id))
                .replace("{{APP_ID}}", AdManager.getInstance().config.appId)
                .replace("{{SLOT_ID}}", slotId);
    }

    @Nullable
    final Element findAdBlock() {
        // Returns null before onLoaded; onViewThrough reads the loop mode from the result.
        AdSlot slot = this.sizedAd.get();
        if (slot == null) return null;

        return AdUtil.findAdUnit(slot.ad, slotId);
    }

    @SuppressWarnings("ConstantConditions")
    AdController(Context context, String slotId, FrameLayout container,
                 AdRepository storage,
                 UrlBuilder urlBuilder,
                 AdRequester beaconReporter,
                 ResourceLoader adEventDispatcher,
                 AtomicReference<MediaErrorType> pendingError,
                 boolean openDirectly) {
        // Builds the session from the configured app id and the slot id, and binds the handler to
        // the main looper so posts from any thread run there.
        super();

        this.context = context;
        this.slotId = slotId;
        this.container = container;
        this.storage = storage;
        this.urlBuilder = urlBuilder;
        this.beaconReporter = beaconReporter;
        this.adEventDispatcher = adEventDispatcher;
        this.pendingError = pendingError;

        this.openDirectly = openDirectly;

        this.adSession = new CacheFileName(AdManager.getInstance().config.appId, slotId);

        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Replays with the REPLAY beacon and REWIND URLs, as a REPLAY_WITH_BEACON loop does.
     */
    void replay(int position) {
        replayAd(position, true);
    }

    /**
     * Holds a context and intent so AdManager can start the activity later from its queue.
     */
    private static final class StartActivityTask extends SafeTask {
        private final Context context;
        private final Intent intent;

        StartActivityTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        final void execute() {
            context.startActivity(intent);
        }
    }
}
