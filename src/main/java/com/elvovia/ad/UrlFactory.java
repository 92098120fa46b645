/*
 * Builds the request URLs as strings: the log URL, error reports with optional context, check
 * requests for a slot and format, bid requests carrying playback details, and ad fetches for a set
 * of ad entries. Nullable parameters in the error and bid builders may be left out.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

interface UrlFactory {
    String getLogUrl();

    String buildErrorUrl(@Nullable CacheFileName cf,
                         @Nullable String pos,
                         MediaErrorType errorReport,
                         @Nullable AdManifestState response,
                         @Nullable FiveAdFormat fiveAdFormat,
                         @Nullable Long qpo,
                         @Nullable Integer eventId,
                         @Nullable Boolean isRepro);

    String buildCheckUrl(String slotId, FiveAdFormat fiveAdFormat, List<ResourcePair> cacheSlots);

    String buildBidUrl(String appDataOrNull,
                       AdManifestState ad,
                       FiveAdFormat fiveAdFormat,
                       CacheFileName creativeIdAndCacheVersion,
                       String adId,
                       long timestamp,
                       boolean muteFlag,
                       int quartileSeconds,
                       boolean includeCta,
                       @Nullable Map<String, String> args);

    String buildAdUrl(Collection<AdInfo> keys);
}
