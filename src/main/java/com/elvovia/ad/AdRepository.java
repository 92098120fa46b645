package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;

interface AdRepository extends TaskListener {
    Collection<AdInfo> getAds();

    void setCallback(AdManifestState callback);

    boolean isReady();

    void addAd(AdInfo info);

    void loadAd(AdRequester requester, FiveAdFormat format, String needSyncLoadTrigger, ResourceListener nextTask);

    /**
     * Never returns null; the outcome of the request is carried in the Result.
     */
    @NonNull
    Result<AdManifestState> requestAd(FiveAdFormat format, String slotId);

    void removeAd(AdInfo slot);

    /**
     * Null when no sound settings have been stored.
     */
    @Nullable
    SoundSettings getMovieInfo();

    void setMovieInfo(SoundSettings value);

    void clear();

    void setDataSource(CacheEntry source);

    @Nullable
    AdConfig getConfig();

    boolean replaceAd(@NonNull String adKey, @NonNull AdInfo newAd);
}
