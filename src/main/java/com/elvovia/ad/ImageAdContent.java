/*
 * Shows an image ad made of an optional cached image, an invisible click area and corner buttons.
 * All positions are scaled from ad-source coordinates to the in-feed size. prepare does nothing,
 * so show builds and attaches every view in one pass, reading the image path from the cache.
 * release detaches every view again. Taps on the click area go to the AdController, and the corner
 * buttons come from ViewUtils and are placed against the landscape size, or against the media
 * edges for the bottom-right one.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

// 画像広告内容
class ImageAdContent implements AdContainer {
    private final Context context; // コンテキスト
    private final AdCache adCache; // キャッシュ
    private final AdSlot sizedAd; // 画像広告の内容
    private final AdOverlayView overlay; // AdView
    private final FrameLayout contentLayout; // 広告表示領域
    private final FrameLayout overlayLayout; // 広告表示領域
    private final AdController reporter; // ビーコンを出す先
    /**
     * minSize places the image and maxSize places the click area, both in ad-source pixels.
     */
    private final AdResponse.Element.ElementSize layoutInfo; // キャンプの画像部分のレイアウト情報

    private static final String TAG = "com.elvovia.ad.cm";

    @Nullable
    private ImageView imageView; // 画像領域

    @Nullable
    private View clickArea;

    @Nullable
    private View topRightView; // 右上ボタン
    @Nullable
    private View topLeftView; // 左上ボタン
    @Nullable
    private FrameLayout bottomRightView; // 右下ボタン

    ImageAdContent(
            Context context, AdCache adCache, AdSlot sizedAd, AdOverlayView overlay, FrameLayout contentLayout,
            FrameLayout overlayLayout, AdController reporter, AdResponse.Element.ElementSize layoutInfo) {
        this.context = context;
        this.adCache = adCache;
        this.sizedAd = sizedAd;
        this.overlay = overlay;
        this.contentLayout = contentLayout;
        this.overlayLayout = overlayLayout;
        this.reporter = reporter;
        this.layoutInfo = layoutInfo;
    }

    /**
     * There is nothing to preload, because the cache read and the view building all happen in
     * show.
     */
    @Override
    public void prepare() {
    }

    @Override
    public void show() {
        final AdResponse adRequest = sizedAd.ad.manifest;

        // キャッシュから画像のパスを取り出す
        final String adImagePath = AdUtil.getContentUrl(adCache, adRequest.tertiaryLink);

        // キャンプの画像部分(キャッシュから画像のパスが取得できたときのみ)
        if (adImagePath != null && layoutInfo.minSize != null) {
            // キャンプの画像部分のView
            imageView = new ImageView(context);

            // キャンプの画像部分の表示サイズ
            final int imageWidth = layoutInfo.minSize.width * sizedAd.inFeedSize.width / adRequest.adSource.width;
            // Here minSize.width scales to the width, minSize.height to the height, and
            // minSize.left/top become the left/top margins. For example, 100 * 640 / 320 =
            // 200.
            final int imageHeight = layoutInfo.minSize.height * sizedAd.inFeedSize.height / adRequest.adSource.height;
            // キャンプの画像部分の表示位置
            final int imageMarginLeft = layoutInfo.minSize.left * sizedAd.inFeedSize.width / adRequest.adSource.width;
            final int imageMarginTop = layoutInfo.minSize.top * sizedAd.inFeedSize.height / adRequest.adSource.height;

            // キャンプの画像部分の描画
            final Bitmap bm = BitmapFactory.decodeFile(adImagePath);
            imageView.setImageBitmap(bm);
            final FrameLayout.LayoutParams imageLp = new FrameLayout.LayoutParams(imageWidth, imageHeight);
            imageLp.setMargins(imageMarginLeft, imageMarginTop, 0, 0);
            contentLayout.addView(imageView, imageLp);

            // The empty listener makes the image clickable, so it consumes taps on parts that the
            // click area does not cover.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {}
            });
        }

        // クリックできる領域
        clickArea = new View(context);

        // View の表示サイズ
        final int areaWidth = layoutInfo.maxSize.width * sizedAd.inFeedSize.width / adRequest.adSource.width;
        final int areaHeight = layoutInfo.maxSize.height * sizedAd.inFeedSize.height / adRequest.adSource.height;
        // View の表示位置
        final int areaMarginLeft = layoutInfo.maxSize.left * sizedAd.inFeedSize.width / adRequest.adSource.width;
        final int areaMarginTop = layoutInfo.maxSize.top * sizedAd.inFeedSize.height / adRequest.adSource.height;

        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(areaWidth, areaHeight);
        lp.setMargins(areaMarginLeft, areaMarginTop, 0, 0);
        contentLayout.addView(clickArea, lp);

        // タップしたときの動作を登録
        clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    // A failure in click handling is reported instead of being thrown into the UI
                    // event loop.
                    reporter.handleClick(overlay.getPosition());
                } catch (final Throwable t) {
                    ErrorReporter.reportError(t);
                }
            }
        });

        // The style may be null, and then only interstitial formats get a top-right button.
        final AdResponse.Element.ElementStyle templateStyle = sizedAd.selectSize(reporter.findAdBlock());

        topRightView = ViewUtils.createTopRightView(context, overlay, reporter);
        topLeftView = ViewUtils.createTopLeftView(context, overlay, reporter);

        bottomRightView = ViewUtils.createBottomRightView(context, reporter);

        final boolean isInterstitial = (sizedAd.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE
                || sizedAd.format == FiveAdFormat.INTERSTITIAL_PORTRAIT);

        final boolean shouldDrawTopRightToBackground = (templateStyle != null) && (templateStyle.horizontal == AdResponse.Element.ElementMode.AFTER_VIEW_THROUGH || templateStyle.horizontal == AdResponse.Element.ElementMode.ALL_TIME);

        final boolean shouldDrawTopLeftToBackground = (templateStyle != null) && (templateStyle.vertical == AdResponse.Element.ElementMode.AFTER_VIEW_THROUGH || templateStyle.vertical == AdResponse.Element.ElementMode.ALL_TIME);

        final boolean shouldDrawBottomRightToBackground = (templateStyle != null) && (templateStyle.mode == AdResponse.Element.ElementMode.AFTER_VIEW_THROUGH || templateStyle.mode == AdResponse.Element.ElementMode.ALL_TIME);

        if (isInterstitial || shouldDrawTopRightToBackground) {
            // ランドスケープのサイズを基準に配置する
            final int x = (int) ((double) sizedAd.landscapeSize.width * (templateStyle != null ? templateStyle.top : 3d / 32d));
            overlayLayout.addView(topRightView, ViewUtils.createLayoutParams(AdResponse.Element.Corner.TOP_RIGHT, x, 0, sizedAd.landscapeSize.width, sizedAd.landscapeSize.height));
        }
        if (shouldDrawTopLeftToBackground) {
            // ランドスケープのサイズを基準に配置する
            final int x = (int) ((double) sizedAd.landscapeSize.width * templateStyle.left);
            overlayLayout.addView(topLeftView, ViewUtils.createLayoutParams(AdResponse.Element.Corner.TOP_LEFT, x, 0, sizedAd.landscapeSize.width, sizedAd.landscapeSize.height));
        }
        if (shouldDrawBottomRightToBackground) {
            final int x = (int) ((double) sizedAd.landscapeSize.width * templateStyle.right);
            // Measured against the media's right and bottom edges, unlike the landscape-based top
            // corners.
            overlayLayout.addView(bottomRightView, ViewUtils.createLayoutParams(AdResponse.Element.Corner.BOTTOM_RIGHT, x, 0, sizedAd.portraitSize.left + sizedAd.inFeedSize.width, sizedAd.portraitSize.top + sizedAd.inFeedSize.height));
        }
    }

    @Override
    public void release() {
        // Every view is detached, while the fields keep their references.
        ViewUtils.removeFromParent(imageView);
        ViewUtils.removeFromParent(clickArea);
        ViewUtils.removeFromParent(topRightView);
        ViewUtils.removeFromParent(topLeftView);
        ViewUtils.removeFromParent(bottomRightView);
    }

    @Override
    public FrameLayout getContainerView() {
        // This returns the bottom-right button layout, which is null until show runs.
        return bottomRightView;
    }
}
