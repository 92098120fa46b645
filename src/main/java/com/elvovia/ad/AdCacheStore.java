package com.elvovia.ad;

import android.support.annotation.NonNull;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;

/**
 * Storage for cached ads and their files. Single files are addressed by CacheEntry, and ads by id
 * or by AdManifestState.
 */
interface AdCacheStore {
    Collection<String> getCachedFileNames();
    Result<String> listAdIds();
    FetchResult getAllAds();
    FetchResult getAdsForConfig(AdConfig config);
    FetchResult getAdsForSpec(AdResponse adSpec);
    FetchResult getAllAdMetadata();
    Result<String> listCachedFileIds();
    Result<String> listBrokenFileIds();
    FetchResult getMetadata(CacheEntry key);
    FetchResult getFileMetadata(CacheEntry key);
    FetchResult getAdsForPolicy(AdStore store);
    void removeAd(AdManifestState ad);
    @SuppressWarnings("unused")
    void removeAdById(String adId);
    Result<AdListResponse> listAds();
    Result<FileOutputStream> openOutputStream(CacheEntry key);
    String getFilePath(CacheEntry key);
    Result<FileInputStream> openInputStream(CacheEntry key);
    /**
     * soundSettings must not be null.
     */
    FetchResult getAdsForRequest(@NonNull SoundSettings soundSettings);
}
