package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Load callbacks for one AdLoader. cacheEntry may be null in onAdFailed.
 */
interface AdLoadListener {
  void onAdReady(@NonNull AdLoader adItem);
  void onAdProgress(@NonNull AdLoader adItem, int loadMode);
  void onAdFailed(@NonNull AdLoader adItem, @Nullable CacheEntry cacheEntry, @NonNull MediaErrorType error);
}
