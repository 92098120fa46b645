/*
 * Shared static helpers. One returns the local file path of a cached link, one finds a manifest
 * element through the card listed for an ad unit, and one hashes a string with SHA-256 into
 * URL-safe Base64.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * utility functions 共通処理
 */

class AdUtil {

    /**
     * Returns a path only when a cache entry exists and is marked complete; a null link or an
     * entry still loading gives null.
     */
    @Nullable
    static String getContentUrl(AdCache adContext, @Nullable AdResponse.Link link) {
        if (link == null) {
            return null;
        }
        final CacheEntry cacheEntry = adContext.getEntry(link);
        if (cacheEntry == null || !cacheEntry.complete) {
            return null;
        }
        return cacheEntry.filePath;
    }

    /**
     * This is a two-step lookup: adUnit is matched against cardList to get a card value, and that
     * value is then matched against the element ids.
     */
    @Nullable
    static AdResponse.Element findAdUnit(
            @Nullable AdManifestState manifestState, @Nullable String adUnit) {
        if (manifestState == null || adUnit == null || manifestState.manifest == null) {
            return null;
        }
        // First, find the card corresponding to adUnit.
        Integer cardId = null;
        for (final AdResponse.Dimension card : manifestState.manifest.cardList) {
            if (!adUnit.equals(card.unit)) {
                continue;
            }
            // The loop does not stop at a match, so when several cards share the unit, the last
            // one wins.
            cardId = card.value;
        }
        if (cardId == null) {
            return null;
        }
        // Then find the element with the correct content.
        for (final AdResponse.Element element : manifestState.manifest.elementList) {
            if (cardId.equals(element.id)) {
                return element;
            }
        }
        return null;
    }

    /**
     * The string's bytes use the platform's default charset. The 32-byte digest becomes 43 Base64
     * characters with no padding and no line breaks, and null is returned if SHA-256 is not
     * available.
     */
    @Nullable
    static String sha256Base64(String target) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch(NoSuchAlgorithmException | IllegalArgumentException ex) {
            return null;
        }
        messageDigest.update(target.getBytes());
        return Base64.encodeToString(messageDigest.digest(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static final String TAG = AdUtil.class.getName();
}
