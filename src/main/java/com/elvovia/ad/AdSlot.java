/*
 * Holds one ad slot: its cache, manifest state, format and four size values, and picks the style
 * an element uses for the slot's format.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

class AdSlot {
    private static String tag = "com.elvovia.ad.ep";

    final AdCache cache;
    final AdManifestState ad;
    final FiveAdFormat format;
    /**
     * Set to false by the only constructor and final, so it stays false for the slot's life.
     */
    final boolean cancelled;
    Size landscapeSize;
    Margins portraitSize;
    Size inFeedSize;
    Margins bounceSize;
    long timestamp = 0;

    AdSlot(AdCache cache, AdManifestState ad, FiveAdFormat format, Size landscapeSize,
           Margins portraitSize, Size inFeedSize, Margins bounceSize) {
        this.cache = cache;
        this.ad = ad;
        this.format = format;
        this.landscapeSize = landscapeSize;
        this.portraitSize = portraitSize;
        this.inFeedSize = inFeedSize;
        this.bounceSize = bounceSize;
        this.cancelled = false;
    }

    /**
     * Each format reads the style of one element part: landscape interstitial the html part,
     * portrait interstitial the image, in-feed the video, bounce the text, W320_H180 the
     * countCircle and W300_H250 the progressBar. A null element, a missing part or a format with
     * no case gives null.
     */
    @Nullable
    final AdResponse.Element.ElementStyle selectSize(@Nullable AdResponse.Element e) {
        if (null == e) {
            return null;
        }
        switch (format) {
            case INTERSTITIAL_LANDSCAPE:
                return null == e.html ? null : e.html.style;
            case INTERSTITIAL_PORTRAIT:
                return null == e.image ? null : e.image.style;
            case IN_FEED:
                return null == e.video ? null : e.video.style;
            case BOUNCE:
                return null == e.text ? null : e.text.style;
            case W320_H180: {
                return null == e.countCircle ? null : e.countCircle.style;
            }
            case W300_H250: {
                return null == e.progressBar ? null : e.progressBar.style;
            }
        }

        return null;
    }

    /**
     * Width and height pair with no check on sign or range.
     */
    static final class Size {
        final int width;
        final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A position and a size, in left, top, width, height order.
     */
    static final class Margins {
        final int left;
        final int top;
        final int width;
        final int height;

        Margins(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }
}
