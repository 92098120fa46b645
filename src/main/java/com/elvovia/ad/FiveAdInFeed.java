package com.elvovia.ad;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A view that provides in-feed ad playback.
 * <p>
 * A typical usage of FiveAdInFeed looks like below:
 * <pre>
 * {@code
 * myAd.setListener(new MyAdListener());
 * myAd.enableSound(false);
 * myAd.loadAd();
 * }
 * </pre>
 */
public class FiveAdInFeed extends FrameLayout implements FiveAdInterface {
    /**
     * Class.toString() yields the name prefixed with "class ", so error messages built from TAG
     * begin with that word.
     */
    private static final String TAG = FiveAdInFeed.class.toString();
    private static final FiveAdFormat format = FiveAdFormat.IN_FEED;

    /**
     * Context object for SDK operation
     */
    private final Context context;

    /**
     * A whole of elements that work together in operating an ad session
     */
    private final AdSdkContainer adComponents;

    /**
     * The width of this FiveAdInFeed part, in pixels
     */
    private final int width;
    /**
     * The height of this FiveAdInFeed part. This is initially initialized with zero and set when
     * an ad is loaded.
     */
    private int height = 0;

    private final AdCache resourceCache;
    private final AdCacheStore cacheStore;
    private final EventDispatcher dispatcher;
    private final AdRepository repository;

    /**
     * Ad overlay that is/will be on this view
     */
    @Nullable
    AdOverlayView currentAd;

    @Nullable
    private FiveAdListener listener = null;

    /**
     * State, sound and slot queries below all go through this controller.
     */
    final AdController adSession;

    /**
     * Always throws, because a slot ID is required. super(context) still runs first, since Java
     * requires the superclass call before any other statement.
     */
    public FiveAdInFeed(Context context) {
        super(context);
        throw new IllegalArgumentException("please use other constructor.");
    }

    /**
     * Constructor
     *
     * @param context  Context object for SDK operation.
     * @param slot_id  Slot ID.
     */
    public FiveAdInFeed(Context context, String slot_id) {
        // Width 0 selects the default width computed in the private constructor.
        this(context, slot_id, 0);
    }

    /**
     * Constructor
     *
     * @param context  Context object for SDK operation.
     * @param slot_id  Slot ID.
     * @param width    Width of the view, specified in pixels. The height of the area is taken
     *                 from the loaded ad.
     */
    public FiveAdInFeed(Context context, String slot_id, int width) {
        // Takes the shared component set from the AdManager singleton.
        this(context, slot_id, width, AdManager.getInstance().container);
    }

    /**
     * Constructor taking the SDK components to work with.
     *
     * @param context  Context of the view
     * @param slot_id  Slot ID.
     * @param width    Width of the view, specified in pixels, or 0 for the default width.
     * @param adComponents  Object set to work with this FiveAdInFeed part
     */
    private FiveAdInFeed(
            Context context,
            String slot_id,
            int width,
            AdSdkContainer adComponents
    ) {
        super(context);
        // Any failure is reported through ErrorReporter and then rethrown unchanged. Java's
        // precise rethrow lets a caught Throwable pass on without a throws clause when the body
        // throws no checked exceptions.
        try {
            this.context = context;
            this.adComponents = adComponents;

            // Width 0 means 320 density-independent pixels scaled by density and truncated to int,
            // so a density of 2.0 gives 640 px. Any other value is kept as given.
            this.width = ((width == 0)
                    ? ((int)(320 * this.adComponents.deviceInfo.getDensity()))
                    : width
            );

            resourceCache = this.adComponents.sessionStore;
            cacheStore = this.adComponents.fileStorage;
            dispatcher = this.adComponents.eventDispatcher;
            repository = this.adComponents.adRequestHandler;

            // The slot ID is held only by the session and is read back through getSlotId().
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

        } catch(Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    /**
     * Render HTML string from template, replacing macros with set of variables supplied.
     *
     * @param html  HTML template
     * @param icon  Icon picture
     * @param element  Element configuration data
     *
     * @return Rendered HTML text
     */
    private String buildHtml(
            String html,
            @Nullable AdResponse.Link icon,
            AdResponse.Element.VideoElement element
    ) {
        // {{image}} is replaced only when the icon resolves to a locally cached file. A null or
        // unresolved icon leaves the placeholder in the HTML. String.replace changes every
        // occurrence, not just the first.
        String iconSrc = AdUtil.getContentUrl(resourceCache, icon);
        if(iconSrc != null) {
            html = (html
                    .replace("{{image}}", "file://" + iconSrc)
            );
        }
        // The three action macros become fixed URLs that shouldOverrideUrlLoading below compares
        // against, so both places must match exactly. A null description or poster becomes an
        // empty string rather than the text "null".
        html = html
                .replace("{{click-url}}", "https://macro.cdn.example/click")
                .replace("{{close-url}}", "https://macro.cdn.example/close")
                .replace("{{replay-url}}", "https://macro.cdn.example/replay")
                .replace("{{description}}", (element.description != null) ? element.description : "")
                .replace("{{button}}", (element.poster != null) ? element.poster : "");
        // Each tracker's {{resource:<fallbackUrl>}} placeholder is swapped for its cached local
        // file. Trackers without a cached file keep the placeholder, and a null tracker list skips
        // this step.
        if(element.trackers != null) {
            for(AdResponse.Link tracker : element.trackers) {
                String localUrl = AdUtil.getContentUrl(resourceCache, tracker);
                if(localUrl != null) {
                    html = (html
                            .replace("{{resource:" + tracker.fallbackUrl + "}}",
                                    "file://" + localUrl));
                }
            }
        }
        return html;
    }

    /**
     * Set audio-on/mute mode for display.
     *
     * @param enabled   Specify to true for audio on, false for audio mute.
     */
    @Override
    public void enableSound(boolean enabled) {
        try {
            adSession.setSoundEnabled(enabled);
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
        return adSession.getAdId();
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
     * Gets the height to compute physical position on screen
     *
     * @return  Height in pixels
     */
    public int getLogicalHeight() {
        // getHeight() is 0 until the first layout pass. In that window a LOADED ad reports the
        // height computed by loadAd(), which stays 0 until a load gets that far. In any other
        // state the 0 is returned as is.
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
        // Same fallback as getLogicalHeight(), using the width fixed in the constructor.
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
        return adSession.slotId;
    }

    /**
     * Get state of whether SDK turns on the sound or not.
     * @return   {@code true} when the ad's sound is on, {@code false} otherwise.
     */
    @Override
    public boolean isSoundEnabled() {
        return adSession.soundEnabled.get();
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
            final Result<AdManifestState> adResponse = adComponents.adRequestHandler.requestAd(format, this.getSlotId());
            // The failure is forwarded with the request's own error and no message.
            if(!adResponse.success) {
                this.adSession.onError(adResponse.error, 0, null);
                return;
            }

            final AdManifestState response = adResponse.value;

            // we have chosen the ad to display

            if(response == null) {
                // A successful result without a value counts as a corrupted config.
                this.adSession.onError(
                        MediaErrorType.ASSERTION_ERROR,
                        0,
                        FiveAdInFeed.TAG
                                + ": "
                                + "selectToShow("
                                + format
                                + ", "
                                + this.getSlotId()
                                + ")"
                                + " chose ad"
                                + response
                                + ", but config is corrupted."
                );
                return;
            }

            final AdResponse.Element element = AdUtil.findAdUnit(response, this.getSlotId());
            // In-feed needs the element's assets, and an element without them is reported the same
            // way.
            if (element == null || element.video == null) {
                this.adSession.onError(
                        MediaErrorType.ASSERTION_ERROR,
                        0,
                        FiveAdInFeed.TAG
                                + ": "
                                + "selectToShow("
                                + format
                                + ", "
                                + this.getSlotId()
                                + ")"
                                + " chose ad"
                                + response
                                + ", but config is corrupted."
                );
                return;
            }

            final AdResponse.Element.VideoElement videoElement = element.video;
            final AdResponse ad = response.manifest;

            // View height follows the element's aspect ratio at the view width, with integer
            // truncation: an element of 320x180 shown 640 px wide gives 360. A zero element width
            // or height throws ArithmeticException here or below, which the outer catch reports
            // and rethrows.
            final int rootViewHeight = ((this.width * videoElement.height.intValue())
            / videoElement.width.intValue());
            // Stored for getLogicalHeight() and the layout params below.
            this.height = rootViewHeight;

            final int mediaWidth = ad.adSource.width;
            final int mediaHeight = ad.adSource.height;

            // Both factors equal the view-to-element scale up to truncation, so the media keeps
            // its own aspect ratio. Example: element 320x180 shown at 640x360 turns media 160x90
            // into 320x180.
            final int scaledMediaWidth = (this.width * mediaWidth) / videoElement.width.intValue();
            final int scaledMediaHeight = (rootViewHeight * mediaHeight) / videoElement.height.intValue();
            // The outer margins offset the media by the element's left and top, scaled the same
            // way. The inner size and margins put the media at the origin of its own frame.
            final AdSlot adLayout = new AdSlot(
                    this.resourceCache,
                    response,
                    format,
                    new AdSlot.Size(this.width, rootViewHeight),
                    new AdSlot.Margins(
                            (videoElement.left.intValue() * this.width) / videoElement.width.intValue(),
                            (videoElement.top.intValue() * rootViewHeight) / videoElement.height.intValue(),
                            scaledMediaWidth,
                            scaledMediaHeight
                    ),
                    new AdSlot.Size(scaledMediaWidth, scaledMediaHeight),
                    new AdSlot.Margins(0, 0, scaledMediaWidth, scaledMediaHeight)
            );

            // ... build video HTML
            // Fully transparent background.
            this.setBackgroundColor(0x00000000);

            // create web view object
            final WebView videoHolder = new WebView(context);
            videoHolder.setLayoutParams(new FrameLayout.LayoutParams(this.width, rootViewHeight));

            // video html
            final String videoHtml = (
                    "<html><head>"
                            + "<meta charset='utf-8' />"
                            + "</head><body style='margin:0;padding:0'>"
                            + this.buildHtml(videoElement.containerHtml, ad.tertiaryLink, videoElement)
                            + "</body></html>"
            );

            WebSettings webSettings = videoHolder.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Wide viewport, overview mode and zoom are all off, so the page scale comes only from
            // setInitialScale below.
            webSettings.setUseWideViewPort(false);
            webSettings.setLoadWithOverviewMode(false);
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
            // The initial scale is a percentage that fits the element's width to the view, for
            // example 640 * 100 / 320 = 200. Integer division truncates the percentage.
            videoHolder.setInitialScale(this.width * 100 / videoElement.width.intValue());
            // Transparent, matching this view's background.
            videoHolder.setBackgroundColor(0);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The software layer type exists only from API 11, so older versions skip this
                // call.
                videoHolder.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            videoHolder.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            videoHolder.setVerticalScrollbarOverlay(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                videoHolder.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // Consuming the long click keeps the WebView's default long-press handling from
            // running.
            videoHolder.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
            videoHolder.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        // Action URLs from the template are consumed here and never loaded. The
                        // overlay's getPosition() value is passed along, or 0 before an overlay
                        // exists.
                        if(url.equals("https://macro.cdn.example/click")) {
                            FiveAdInFeed.this.adSession.handleClick(
                                    (FiveAdInFeed.this.currentAd != null)
                                            ? FiveAdInFeed.this.currentAd.getPosition()
                                            : 0);
                            return true;
                        } else if(url.equals("https://macro.cdn.example/close")) {
                            FiveAdInFeed.this.adSession.handleClose(
                                    (FiveAdInFeed.this.currentAd != null)
                                            ? FiveAdInFeed.this.currentAd.getPosition()
                                            : 0);
                            return true;
                        } else if(url.equals("https://macro.cdn.example/replay")) {
                            FiveAdInFeed.this.adSession.replay(
                                    (FiveAdInFeed.this.currentAd != null)
                                            ? FiveAdInFeed.this.currentAd.getPosition()
                                            : 0);
                            return true;
                        } else {
                            // Returning false lets the WebView load any other URL itself.
                            return false;
                        }
                    } catch(Throwable e) {
                        // Exceptions stop here instead of propagating out of the WebView callback,
                        // and the URL is then left to the WebView.
                        ErrorReporter.reportError(e);
                        return false;
                    }
                }
            });
            videoHolder.loadDataWithBaseURL("", videoHtml, "text/html", "UTF-8", "");

            // ... Put it in display area
            this.addView(videoHolder);

            // create the appropriate overlay
            final AdConfig config = repository.getConfig();
            // A default ImpressionConfig is used when no config is available. The overlay is kept
            // in currentAd so the URL handler above can read getSizedAd().
            this.currentAd = new AdOverlayView(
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

            // A view with no layout params yet gets fresh ones. Otherwise the existing params
            // object is updated in place, so its subclass type is kept. setLayoutParams then
            // requests a new layout.
            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            if(layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(this.width, rootViewHeight);
            } else {
                layoutParams.width = this.width;
                layoutParams.height = this.height;
            }
            this.setLayoutParams(layoutParams);

            // The session is told about the layout before the overlay is attached to it.
            this.adSession.onLoaded(adLayout);

            this.adSession.attachAdView(this.currentAd);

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
            this.adSession.setListener(new AdListenerDispatcher(this, this.listener));
        } catch(Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }
}
