/*
 * Declares the store of ads and their shared settings: listing, adding, removing and replacing
 * ads, loading or requesting one for a format and slot id, sound settings and the config. As a
 * TaskListener it also receives task events.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;

interface AdRepository extends TaskListener {
    Collection<AdInfo> getAds();

    void registerAd(AdManifestState state);

    boolean isReady();

    void addAd(AdInfo info);

    void loadAd(AdRequester requester, FiveAdFormat format, String slotId, ResourceListener listener);

    @NonNull
    Result<AdManifestState> requestAd(FiveAdFormat format, String slotId);

    void removeAd(AdInfo info);

    @Nullable
    SoundSettings getSoundSettings();

    void setSoundSettings(SoundSettings value);

    void clear();

    void removeAdsUsing(CacheEntry entry);

    @Nullable
    AdConfig getConfig();

    boolean replaceAd(@NonNull String adKey, @NonNull AdInfo newAd);
}
