package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

/**
 * A view that shows banner ad.
 * <p>
 * A typical usage of FiveAdW320H180 looks like below:
 * <pre>
 * {@code
 * myAd.setListener(new MyAdListener());
 * myAd.enableSound(false);
 * myAd.loadAd();
 * }
 * </pre>
 */
public class FiveAdW320H180 extends FrameLayout implements FiveAdInterface {
    /**
     * A literal name, unlike the TAG of the other formats built from the class, so it carries no
     * "class " prefix.
     */
    private static final String TAG = "com.elvovia.ad.FiveAdW320H180";
    private static final FiveAdFormat format = FiveAdFormat.W320_H180;

    /**
     * Context object for SDK operation
     */
    private final Context context;

    /**
     * A whole of elements that work together in operating an ad session
     */
    private final AdSdkContainer adComponents;

    /**
     * The width of this FiveAdW320H180 part, in pixels
     */
    private final int width;
    /**
     * The height of this FiveAdW320H180 part, in pixels
     */
    private final int height;

    private final AdCache resourceCache;
    private final AdCacheStore cacheStore;
    private final EventDispatcher dispatcher;
    private final AdRepository repository;

    /**
     * Layout information
     */
    @Nullable
    private AdSlot adLayout;

    @Nullable
    private FiveAdListener listener = null;

    private final AdController adSession;

    /**
     * Constructor
     *
     * @param context  Context of the view.
     */
    public FiveAdW320H180(Context context) {
        // Always throws, because a slot ID is required. super(context) must still come first.
        super(context);
        throw new IllegalArgumentException("please use other constructor.");
    }

    /**
     * Constructor
     *
     * @param context  Context object for SDK operation.
     * @param slot_id  Slot ID.
     */
    public FiveAdW320H180(Context context, String slot_id) {
        // Width 0 selects the default width.
        this(context, slot_id, 0);
    }

    /**
     * Constructor
     *
     * @param context  Context object for SDK operation.
     * @param slot_id  Slot ID.
     * @param width    Width of the view, specified in pixels. The height of the area is linked
     *                 with the width by 16:9 ratio.
     */
    public FiveAdW320H180(Context context, String slot_id, int width) {
        // Takes the shared component set from the AdManager singleton.
        this(context, slot_id, width, AdManager.getInstance().container);
    }

    /**
     * Constructor taking the SDK components to work with.
     *
     * @param context  Context object for SDK operation
     * @param slot_id  Slot ID.
     * @param width    Width of the view, specified in pixels, or 0 for the default width.
     *                 The height of the area is linked with the width by 16:9 ratio.
     * @param components  Object set to work with this FiveAdW320H180 part
     */
    private FiveAdW320H180(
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

            // Width 0 means 320 density-independent pixels at the device density, truncated to
            // int, so a density of 2.0 gives 640.
            this.width = ((width == 0)
                    ? ((int)(320 * this.adComponents.deviceInfo.getDensity()))
                    : width
            );
            // Height keeps 320:180, which is 16:9, with integer truncation: 640 gives 360, and 100
            // gives 56.
            this.height = ((this.width * 180) / 320);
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
            // The layout params are fixed here, and loadAd() never resizes this view.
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
     * Get the advertiser name.
     * Returns an empty string while no ad has been loaded.
     * @return the advertiser name
     */
    @NonNull
    public String getAdvertiserName() {
        // Reads the description of the last ad laid out by loadAd(). Any null link in the chain
        // gives an empty string, never null, as @NonNull promises.
        return ((this.adLayout != null)
                && (this.adLayout.ad != null)
                && (this.adLayout.ad.manifest != null)
                && (this.adLayout.ad.manifest.description != null))
                ? this.adLayout.ad.manifest.description
                : "";
    }

    /**
     * Return the current listener object
     *
     * @return  Current listener
     */
    @Override
    public FiveAdListener getListener() {
        return this.listener;
    }

    /**
     * Gets the height to compute physical position on screen
     *
     * @return  Height in pixels
     */
    public int getLogicalHeight() {
        // getHeight() is 0 before the first layout pass. While the ad is LOADED the fixed height
        // is returned instead; otherwise the 0 is passed through.
        int viewHeight = this.getHeight();
        if ((viewHeight == 0) && (this.getState() == FiveAdState.LOADED)) {
            return this.height;
        } else {
            return viewHeight;
        }
    }

    /**
     * Gets the width to compute physical position on screen
     *
     * @return  Width in pixels
     */
    public int getLogicalWidth() {
        // Same fallback as getLogicalHeight(), using the constructor's width.
        int viewWidth = this.getWidth();
        if ((viewWidth == 0) && (this.getState() == FiveAdState.LOADED)) {
            return this.width;
        } else {
            return viewWidth;
        }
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
            if(!adResponse.success) {
                // Forwarded with the request's own error and no message.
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
                        FiveAdW320H180.TAG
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
            // This format needs the element's banner, and an element without one is reported the
            // same way.
            if (element == null || element.countCircle == null) {
                this.adSession.onError(
                        MediaErrorType.ASSERTION_ERROR,
                        0,
                        FiveAdW320H180.TAG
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

            // The media size equals the view size with no offsets, so the media fills the whole
            // view. The field is assigned only after the checks above pass. An earlier return
            // leaves the previous load's layout in place for getAdvertiserName().
            this.adLayout = new AdSlot(
                    this.resourceCache,
                    adDetails,
                    format,
                    new AdSlot.Size(this.width, this.height),
                    new AdSlot.Margins(0, 0, this.width, this.height),
                    new AdSlot.Size(this.width, this.height),
                    new AdSlot.Margins(0, 0, this.width, this.height)
            );
            // The session learns the layout before the overlay is built and attached.
            this.adSession.onLoaded(this.adLayout);

            // create the appropriate overlay
            final AdConfig config = this.repository.getConfig();
            // A default ImpressionConfig is used when no config is available.
            final AdOverlayView currentAd = new AdOverlayView(
                    this.context,
                    this.cacheStore,
                    this.dispatcher,
                    this.resourceCache,
                    this.adLayout,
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
            this.listener = listener;
            // The raw listener is kept for getListener(), and the session gets it wrapped together
            // with this view.
            this.adSession.setListener(new AdListenerDispatcher(this, this.listener));
        } catch(Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }
}
