/*
 * Declares the persistence contract for the ad cache: the media config, user sound settings,
 * metadata taken from an AdStore, ad responses and single cached files. Calls that yield data
 * return Result, while writes and checks report status as FetchResult. removeAd and
 * removeCacheFile return nothing, so they signal no failure.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;

/**
 * Storage for cached ads and their files. Single files are addressed by CacheEntry or by path, and
 * ads by AdManifestState.
 */
interface AdCacheStore {
    Collection<String> getCachedFileNames();
    Result<String> loadMediaConfig();
    FetchResult createStorageDir();
    FetchResult saveMediaConfig(AdConfig config);
    FetchResult saveResponse(AdResponse response);
    FetchResult checkSdkVersion();
    Result<String> loadUserConfig();
    Result<String> loadMetaData();
    FetchResult loadFileInfo(CacheEntry entry);
    FetchResult markComplete(CacheEntry entry);
    FetchResult saveMetaData(AdStore store);
    void removeAd(AdManifestState ad);
    @SuppressWarnings("unused")
    void removeCacheFile(String path);
    Result<AdListResponse> listAds();
    Result<FileOutputStream> openOutputStream(CacheEntry entry);
    String getFileName(CacheEntry entry);
    Result<FileInputStream> openInputStream(CacheEntry entry);
    FetchResult saveUserConfig(@NonNull SoundSettings soundSettings);
}
