/*
 * Declares the ad requester operations that AdRequestController implements: starting from cached
 * state, refreshing the ad list, checking for a current ad, posting error reports and tracking
 * events, hitting custom URLs, and flushing state to disk.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

interface AdRequester {
    void initialize(final Context context);

    void refresh();

    /**
     * The listener receives either the loaded movie or an error; in AdRequestController, an empty
     * resource list fails at once.
     */
    void requestAd(FiveAdFormat format, String appId, List<ResourcePair> resources, LoadListener listener);

    void sendErrorReport(final @Nullable CacheFileName cacheFileName, final @Nullable String slotId, final MediaErrorType errorType, final @Nullable String errorMessage, final @Nullable AdManifestState adState, final @Nullable FiveAdFormat adFormat, final @Nullable Long timeMs, final @Nullable Boolean flag, final @Nullable Integer index);

    void trackEvent(final AdManifestState adState, final FiveAdFormat adFormat, final CacheFileName cacheFileName, final String slotId, final long timeMs, final boolean flag, final int index, final EventType eventType, final ScreenMode screenMode, final @Nullable Map<String, String> extras);

    void requestCustom(final String url);

    /**
     * Stores the ad metadata and the user config on disk, off the caller's thread.
     */
    void flush();
}
