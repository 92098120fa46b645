package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Load callbacks for one AdItem. cacheEntry may be null in onAdFailed.
 */
interface AdLoadListener {
  void onAdReady(@NonNull AdItem adItem);
  void onAdProgress(@NonNull AdItem adItem, int progressPercent);
  void onAdFailed(@NonNull AdItem adItem, @Nullable CacheEntry cacheEntry, @NonNull MediaErrorType error);
}
