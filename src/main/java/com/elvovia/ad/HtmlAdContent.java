/*
 * Renders an HTML template ad in a WebView and lays corner buttons over it. buildHtml fills the
 * template's placeholders with cached file paths and fixed macro URLs. loadHtml wraps the result
 * in a page, configures the WebView, and turns navigations to those macro URLs into HtmlAdCallback
 * calls. prepare routes those callbacks to the AdController as choice beacons, clicks, closes and
 * errors. show sizes and attaches the WebView and the buttons, and release detaches them again.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

// HTML 広告内容
class HtmlAdContent implements AdContainer {
    /**
     * Shows an HTML template ad in a WebView. prepare() builds and loads the WebView. show() only
     * displays it and places the corner buttons, so prepare() must run first.
     */
    private final Context context; // コンテキスト
    private final AdCache adCache; // キャッシュ
    private final AdSlot sizedAd; // HTML 広告の内容
    private final AdOverlayView overlay; // AdView
    private final FrameLayout contentLayout, overlayLayout; // 広告表示領域
    private final AdController reporter; // ビーコンを出す先
    private final AdResponse.Element.ElementAssets template; // HTML テンプレート

    private static String TAG = "com.elvovia.ad.ci";

    /**
     * webView stays null until prepare, and show does nothing while it is null.
     */
    @Nullable
    private WebView webView;

    /**
     * The three corner views are created anew on each show and detached by release.
     */
    @Nullable
    private View topRightView; // 右上ボタン
    @Nullable
    private View topLeftView; // 左上ボタン
    @Nullable
    private FrameLayout bottomRightView; // 右下ボタン

    HtmlAdContent(
            Context context, AdCache adCache, AdSlot sizedAd, AdOverlayView overlay, FrameLayout contentLayout,
            FrameLayout overlayLayout, AdController reporter, AdResponse.Element.ElementAssets template) {
        this.context = context;
        this.adCache = adCache;
        this.sizedAd = sizedAd;
        this.overlay = overlay;
        this.contentLayout = contentLayout;
        this.overlayLayout = overlayLayout;
        this.reporter = reporter;
        this.template = template;
    }

    // HTML 本文構築
    private static String buildHtml(final AdCache adCache, final AdResponse.Element.ElementAssets template, @Nullable final AdResponse.Link secondaryLink) {
        // The template's url field is used as the markup text itself: placeholders are replaced in
        // it, and it is returned as the page body.
        String source = template.url;

        // 画像のキャッシュパス
        final String possibleSecondaryHref = AdUtil.getContentUrl(adCache, secondaryLink);

        source = (possibleSecondaryHref != null) ? source.replace("{{image}}", "file://" + possibleSecondaryHref) : source;
        // These replacement URLs must match the strings checked in shouldOverrideUrlLoading, or
        // taps on them load normally instead of raising callbacks.
        source = source.replace("{{install-url}}", "https://macro.ads.example/click");
        source = source.replace("{{back-url}}", "https://macro.ads.example/close");
        source = source.replace("{{replay-url}}", "https://macro.ads.example/replay");
        // The digits are captured and appended. For example, the choice3 placeholder becomes the
        // choice macro followed by 3, and the tap handler parses that back to index 3.
        source = source.replaceAll("\\{\\{choice([0-9]+)-url\\}\\}", "https://macro.ads.example/choice$1");

        if (template.urls != null) {
            // Each resource placeholder is named by the link's fallbackUrl but filled with that
            // link's cached path. Links that are not cached leave their placeholder untouched.
            for (final AdResponse.Link link : template.urls) {
                final String possibleUrl = AdUtil.getContentUrl(adCache, link);
                source = (possibleUrl != null) ? source.replace("{{resource:" + link.fallbackUrl + "}}", "file://" + possibleUrl) : source;
            }
        }

        return source;
    }

    // WebView にロード
    static void loadHtml(final WebView targetView, final AdCache adCache, final AdResponse.Element.ElementAssets template, @Nullable final AdResponse.Link secondaryLink, final HtmlAdCallback callback) {

        // テンプレートに値をバインドしてHTML文書を構築する
        final StringBuffer source = new StringBuffer();
        source.append("<html><head>");
        source.append("<meta charset='utf-8' />");
        // The viewport is set to the template's width in pixels, so together with the
        // wide-viewport and overview settings below, the page is laid out at template width and
        // scaled to the view.
        source.append(String.format("<meta name='viewport' content='width=%dpx' />", template.width));
        source.append("</head><body style='margin:0;padding:0'>");
        source.append(buildHtml(adCache, template, secondaryLink));
        source.append("</body></html>");

        // WebView を構成する
        final WebSettings settings = targetView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        targetView.setBackgroundColor(Color.WHITE);
        targetView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        targetView.setVerticalScrollbarOverlay(true);
        // The view stays hidden until show makes it visible.
        targetView.setVisibility(View.GONE);

        // ソフトウェアレイヤでレンダリングする
        if (Build.VERSION.SDK_INT >= 11) {
            targetView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // コンテキストメニュー無効化
        targetView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                // Consuming the long press suppresses the WebView's context menu and text
                // selection.
                return true;
            }
        });

        // 広告領域をタップしたときここが呼ばれる
        targetView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                // Returning true keeps the WebView from navigating to a macro URL, while false
                // lets any other URL load normally.
                try {
                    if (url.equals("https://macro.ads.example/click")) {
                        callback.onClick();
                        return true;
                    }
                    if (url.equals("https://macro.ads.example/close")) {
                        callback.onClose();
                        return true;
                    }
                    if (url.startsWith("https://macro.ads.example/choice")) {
                        // If the suffix is not a number, onError is called, and onChoice still
                        // runs with -1. Example: a suffix of "x" throws NumberFormatException,
                        // giving onError and then onChoice(-1).
                        int index = -1;
                        try {
                            index = Integer.parseInt(url.replace("https://macro.ads.example/choice", ""));
                        } catch (final Throwable t) {
                            callback.onError(t);
                        }

                        callback.onChoice(index);
                        return true;
                    }
                    return false;
                } catch (final Throwable t) {
                    ErrorReporter.reportError(t);
                    return true;
                }
            }
        });

        // The markup is loaded as a UTF-8 string, not fetched from a URL.
        targetView.loadDataWithBaseURL("", source.toString(), "text/html", "UTF-8", "");
    }

    @Override
    public void prepare() {
        webView = new WebView(context);
        // The manifest's tertiaryLink becomes the secondary link, so its cached file fills the
        // image placeholder.
        loadHtml(webView, adCache, template, sizedAd.ad.manifest.tertiaryLink, new HtmlAdCallback() {
            @Override
            public void onChoice(final int choice) {
                // Answering removes the top-left button and clears the field before the beacon is
                // sent.
                ViewUtils.removeFromParent((View) topLeftView);
                topLeftView = null;
                final AdController controller = reporter;
                final int position = overlay.getPosition();
                final AdSlot currentAd = controller.sizedAd.get();
                // With no current slot, an ASSERTION_ERROR is reported and no beacon is sent.
                if (currentAd == null) {
                    controller.onError(MediaErrorType.ASSERTION_ERROR, position, AdController.TAG + ": sizedAd is null on onAnswer()");
                    return;
                }
                // 回答番号をビーコンのパラメータにする
                final Map<String, String> params = new HashMap<String, String>();
                // The chosen index travels as the "ch" parameter of a QUESTIONNAIRE event.
                params.put("ch", String.valueOf(choice));
                controller.beaconReporter.trackEvent(currentAd.ad, currentAd.format, controller.adSession, controller.slotId, currentAd.timestamp, controller.soundEnabled.get(), position, EventType.QUESTIONNAIRE, ScreenMode.NORMAL, params);
            }
            @Override
            public void onClick() {
                reporter.handleClick(overlay.getPosition());
            }
            @Override
            public void onError(final Throwable t) {
                reporter.onError(MediaErrorType.HTML_CONTENT_ERROR, overlay.getPosition(), Log.getStackTraceString(t));
            }
            @Override
            public void onClose() {
                reporter.handleClose(overlay.getPosition());
            }
        });
    }

    @Override
    public void show() {
        // WebView の初期化ができていなければ何もしない
        if (null == webView) {
            return;
        }

        // WebViewの表示領域
        final int adWidth = template.width * sizedAd.inFeedSize.width / sizedAd.ad.manifest.adSource.width;
        final int adHeight = template.height * sizedAd.inFeedSize.height / sizedAd.ad.manifest.adSource.height;
        final FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(adWidth, adHeight);
        adParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        // WebView を表示
        webView.setVisibility(View.VISIBLE);

        // ボタンの表示設定
        final AdResponse.Element.ElementStyle templateStyle = sizedAd.selectSize(reporter.findAdBlock());

        // html テンプレートのときinfeed領域はフルスクリーンの縦横比が逆の可能性がある
        // その場合ボタンは WebView 上に WebView のサイズを基準に配置する
        final boolean shouldAdjustPivot = (sizedAd.format == FiveAdFormat.INTERSTITIAL_PORTRAIT) && (sizedAd.ad.manifest.adSource.width <= sizedAd.ad.manifest.adSource.height);

        topRightView = ViewUtils.createTopRightView(context, overlay, reporter);
        topLeftView = ViewUtils.createTopLeftView(context, overlay, reporter);
        // 右下に表示されるボタン
        bottomRightView = ViewUtils.createBottomRightView(context, reporter);

        final boolean isInterstitial = (sizedAd.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE
                || sizedAd.format == FiveAdFormat.INTERSTITIAL_PORTRAIT);

        final boolean shouldDrawTopRightToBackground = (templateStyle != null) && (templateStyle.horizontal == AdResponse.Element.ElementMode.AFTER_VIEW_THROUGH || templateStyle.horizontal == AdResponse.Element.ElementMode.ALL_TIME);

        final boolean shouldDrawTopLeftToBackground = (templateStyle != null) && (templateStyle.vertical == AdResponse.Element.ElementMode.AFTER_VIEW_THROUGH || templateStyle.vertical == AdResponse.Element.ElementMode.ALL_TIME);

        final boolean shouldDrawBottomRightToBackground = (templateStyle != null) && (templateStyle.mode == AdResponse.Element.ElementMode.AFTER_VIEW_THROUGH || templateStyle.mode == AdResponse.Element.ElementMode.ALL_TIME);

        if (isInterstitial || shouldDrawTopRightToBackground) {
            // The offset is a fraction of the landscape width, taken from the style's top field,
            // or 3/32 without a style. Example: width 640 with no style gives 60.
            final int x = (int) ((double) sizedAd.landscapeSize.width * (templateStyle != null ? templateStyle.top : 3d / 32d));
            if (shouldAdjustPivot) {
                webView.addView(topRightView, ViewUtils.createLayoutParams(AdResponse.Element.Corner.TOP_RIGHT, x, 0, adWidth, adHeight));
            } else {
                overlayLayout.addView(topRightView, ViewUtils.createLayoutParams(AdResponse.Element.Corner.TOP_RIGHT, x, 0,
                        sizedAd.landscapeSize.width, sizedAd.landscapeSize.height));
            }
        }
        // The flag already requires templateStyle to be non-null, so templateStyle.left is reached
        // only with a style. The same holds for the bottom-right branch.
        if (shouldDrawTopLeftToBackground) {
            final int x = (int) ((double) sizedAd.landscapeSize.width * templateStyle.left);
            if (shouldAdjustPivot) {
                webView.addView(topLeftView, ViewUtils.createLayoutParams(AdResponse.Element.Corner.TOP_LEFT, x, 0, adWidth, adHeight));
            } else {
                overlayLayout.addView(topLeftView, ViewUtils.createLayoutParams(AdResponse.Element.Corner.TOP_LEFT, x, 0,
                        sizedAd.landscapeSize.width, sizedAd.landscapeSize.height));
            }
        }
        if (shouldDrawBottomRightToBackground) {
            final int x = (int) ((double) sizedAd.landscapeSize.width * templateStyle.right);
            if (shouldAdjustPivot) {
                webView.addView(bottomRightView, ViewUtils.createLayoutParams(AdResponse.Element.Corner.BOTTOM_RIGHT, x, 0, adWidth, adHeight));
            } else {
                // The bottom-right button is measured against the media's right and bottom edges,
                // not the landscape size used for the top corners.
                overlayLayout.addView(bottomRightView, ViewUtils.createLayoutParams(AdResponse.Element.Corner.BOTTOM_RIGHT, x, 0,
                        sizedAd.portraitSize.left + sizedAd.inFeedSize.width, sizedAd.portraitSize.top + sizedAd.inFeedSize.height));
            }

        }

        // The WebView is attached last, centred in the content layout by adParams.
        contentLayout.addView(webView, adParams);

        webView.startAnimation(ViewUtils.fadeInAnimation());
    }

    @Override
    public void release() {
        // The four views are detached from their parents, while the fields keep their references.
        ViewUtils.removeFromParent((View) webView);
        ViewUtils.removeFromParent(topRightView);
        ViewUtils.removeFromParent(topLeftView);
        ViewUtils.removeFromParent(bottomRightView);
    }

    @Override
    public FrameLayout getContainerView() {
        // The container is the bottom-right button layout, which is null before show.
        return bottomRightView;
    }

    /**
     * Raised from shouldOverrideUrlLoading when the page navigates to a macro URL.
     */
    interface HtmlAdCallback {
        void onChoice(int choice);
        void onClick();
        void onError(Throwable t);
        void onClose();
    }
}
