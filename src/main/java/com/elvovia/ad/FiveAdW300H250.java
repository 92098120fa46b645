package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

/**
 * Fixed 300:250 view whose size is settled in the constructor, unlike the in-feed view, whose
 * height depends on the loaded ad.
 */
public class FiveAdW300H250 extends FrameLayout implements FiveAdInterface {
    private static final String TAG = FiveAdW300H250.class.toString();
    private static final FiveAdFormat format = FiveAdFormat.W300_H250;

    /**
     * Context object for SDK operation
     */
    private final Context context;

    /**
     * A whole of elements that work together in operating an ad session
     */
    private final AdSdkContainer adComponents;

    /**
     * The width of this FiveAdW300H250 part, in pixels
     */
    private final int width;
    /**
     * The height of this FiveAdW300H250 part, in pixels
     */
    private final int height;

    private final AdCache resourceCache;
    private final AdCacheStore cacheStore;
    private final EventDispatcher dispatcher;
    private final AdRepository repository;

    @Nullable
    private FiveAdListener listener = null;

    private final AdController adSession;

    /**
     * Constructor
     *
     * @param context  Context of the view.
     */
    public FiveAdW300H250(Context context) {
        // Always throws, because a slot ID is required. super(context) runs first because Java
        // requires it.
        super(context);
        throw new IllegalArgumentException("please use other constructor.");
    }

    /**
     * Constructor
     *
     * @param context  Context object for SDK operation.
     * @param slot_id  Slot ID.
     */
    public FiveAdW300H250(Context context, String slot_id) {
        // Width 0 selects the default width.
        this(context, slot_id, 0);
    }

    /**
     * Constructor
     *
     * @param context  Context object for SDK operation.
     * @param slot_id  Slot ID.
     * @param width    Width of the view, specified in pixels. The height of the area is linked
     *                 with the width by 300:250 ratio.
     */
    public FiveAdW300H250(Context context, String slot_id, int width) {
        // Takes the shared component set from the AdManager singleton.
        this(context, slot_id, width, AdManager.getInstance().container);
    }

    /**
     * Constructor taking the SDK components to work with.
     *
     * @param context  Context object for SDK operation
     * @param slot_id  Slot ID.
     * @param width    Width of the view, specified in pixels, or 0 for the default width.
     *                 The height of the area is linked with the width by 300:250 ratio.
     * @param components  Object set to work with this FiveAdW300H250 part
     */
    private FiveAdW300H250(
            Context context,
            String slot_id,
            int width,
            AdSdkContainer components
    ) {
        super(context);
        // Failures are reported through ErrorReporter and rethrown unchanged.
        try {
            this.context = context;
            this.adComponents = components;

            this.resourceCache = this.adComponents.sessionStore;
            this.cacheStore = this.adComponents.fileStorage;
            this.dispatcher = this.adComponents.eventDispatcher;
            this.repository = this.adComponents.adRequestHandler;

            // Width 0 means 300 density-independent pixels at the device density, truncated to
            // int, so a density of 3.0 gives 900.
            this.width = ((width == 0)
                    ? ((int)(300 * this.adComponents.deviceInfo.getDensity()))
                    : width
            );
            // Height keeps 300:250 with integer truncation: width 900 gives 750, and width 301
            // gives 250.
            this.height = ((this.width * 250) / 300);
            this.adSession = new AdController(
                    this.context,
                    slot_id,
                    this,
                    this.adComponents.adRequestHandler,
                    this.adComponents.urlBuilder,
                    this.adComponents.requestController,
                    this.adComponents.resourceLoader,
                    this.adComponents.lastError,
                    this.adComponents.registered
            );
            // The layout params are fixed here, and loadAd() does not resize this view.
            this.setLayoutParams(new LayoutParams(this.width, this.height));
        } catch(Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    /**
     * Set audio state of the player.
     *
     * @param enabled   Specify to true for audio on, false for audio mute.
     *
     */
    @Override
    public void enableSound(boolean enabled) {
        try {
            this.adSession.setSoundEnabled(enabled);
        } catch(Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    /**
     * Returns the ad request parameter.
     *
     * @return  Ad request parameter.
     */
    @Override
    public String getAdParameter() {
        return this.adSession.getAdId();
    }

    /**
     * Return the current listener object
     *
     * @return  Current listener
     */
    @Override
    public FiveAdListener getListener() {
        return listener;
    }

    /**
     * Get ad logic state.
     *
     * @return  State of the ad.
     */
    @Override
    public FiveAdState getState() {
        return this.adSession.getState();
    }

    @Override
    public String getSlotId() {
        return this.adSession.slotId;
    }

    /**
     * Get state of whether SDK turns on the sound or not.
     * @return   {@code true} when the ad's sound is on, {@code false} otherwise
     */
    @Override
    public boolean isSoundEnabled() {
        return this.adSession.soundEnabled.get();
    }

    /**
     * Select an ad for this slot and prepare the view to show it.
     */
    @Override
    public void loadAd() {
        try {

            // A false result ends the call with no request and no error report.
            if(!this.adSession.load()) {
                return;
            }

            // select the ad to show
            final Result<AdManifestState> adResponse = this.adComponents.adRequestHandler.requestAd(format, this.getSlotId());
            // Forwarded with the request's own error and no message.
            if(!adResponse.success) {
                this.adSession.onError(adResponse.error, 0, null);
                return;
            }

            final AdManifestState adDetails = adResponse.value;

            // we have chosen the ad to display

            if(adDetails == null) {
                // A successful result without a value counts as a corrupted config.
                this.adSession.onError(
                        MediaErrorType.ASSERTION_ERROR,
                        0,
                        FiveAdW300H250.TAG
                                + ": "
                                + "selectToShow("
                                + format
                                + ", "
                                + this.getSlotId()
                                + ")"
                                + " chose ad"
                                + adDetails
                                + ", but config is corrupted."
                );
                return;
            }

            final AdResponse.Element element = AdUtil.findAdUnit(adDetails, this.getSlotId());
            // This format needs the element's W300_H250 part, and an element without one is reported the
            // same way.
            if (element == null || element.progressBar == null) {
                this.adSession.onError(
                        MediaErrorType.ASSERTION_ERROR,
                        0,
                        FiveAdW300H250.TAG
                                + ": "
                                + "selectToShow("
                                + format
                                + ", "
                                + this.getSlotId()
                                + ")"
                                + " chose ad"
                                + adDetails
                                + ", but config is corrupted."
                );
                return;
            }

            final AdResponse ad = adDetails.manifest;

            final int mediaWidth = ad.adSource.width;
            final int mediaHeight = ad.adSource.height;

            // The outer frame fills the whole view. The media keeps its own aspect ratio at full
            // view width, so width 900 with media 1280x720 gives 900x506 after truncation. The
            // media height is not capped at the view height. A zero media width throws
            // ArithmeticException, which the outer catch reports and rethrows.
            final AdSlot adLayout = new AdSlot(
                    this.resourceCache,
                    adDetails,
                    format,
                    new AdSlot.Size(this.width, this.height),
                    new AdSlot.Margins(0, 0, this.width, this.height),
                    new AdSlot.Size(this.width, (this.width * mediaHeight) / mediaWidth),
                    new AdSlot.Margins(0, 0, this.width, (this.width * mediaHeight) / mediaWidth)
            );
            // Here the session learns the layout before the overlay is built, while the in-feed
            // view builds its overlay first.
            this.adSession.onLoaded(adLayout);

            // create the appropriate overlay
            final AdConfig config = this.repository.getConfig();
            // A default ImpressionConfig is used when no config is available. The overlay is not
            // kept in a field here.
            final AdOverlayView currentAd = new AdOverlayView(
                    this.context,
                    this.cacheStore,
                    this.dispatcher,
                    this.resourceCache,
                    adLayout,
                    (config != null)
                            ? config.getFormatConfig(this.getSlotId())
                            : new AdConfig.ImpressionConfig(),
                    this,
                    this.adSession
            );

            this.adSession.attachAdView(currentAd);

        } catch(Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    /**
     * Sets a listener for ad events.
     *
     * @param listener Ad event listener
     */
    @Override
    public void setListener(FiveAdListener listener) {
        try {
            // The raw listener is kept for getListener(), and the session gets it wrapped together
            // with this view.
            this.listener = listener;
            this.adSession.setListener(new AdListenerDispatcher(this, this.listener));
        } catch(Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }
}
