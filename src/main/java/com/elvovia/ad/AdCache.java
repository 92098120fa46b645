/*
 * Caches download entries in two URL-keyed maps, one for persistent files and one for temporary
 * files, both guarded by one shared lock. getEntry picks the map from the link's hasFallback flag,
 * getEntries resolves a whole manifest through it, and removeEntries drops temporary entries by
 * file path.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AdCache {
    final Object lock = new Object();
    final Map<String, CacheEntry> persistentEntries = new HashMap<String, CacheEntry>();
    final Map<String, CacheEntry> temporaryEntries = new HashMap<String, CacheEntry>();

    // 取得
    final List<CacheEntry> getEntries(final AdManifestState from) {
        // The result holds only the items that have an entry, so it can be shorter than
        // from.items, or empty. Each lookup takes the lock separately.
        List<CacheEntry> ret = new ArrayList<CacheEntry>();
        for (AdResponse.Link link : from.items) {
            CacheEntry entry = getEntry(link);
            if (entry != null) {
                ret.add(entry);
            }
        }
        return ret;
    }

    // 一時ファイルのリストから，指定パスのエントリを削除
    final void removeEntries(final String filePath) {
        synchronized (lock) {
            // Matching keys are collected first and removed afterwards, because removing from a
            // HashMap while iterating its entrySet throws ConcurrentModificationException. Several
            // keys sharing one path are all removed, and the persistent map is never touched.
            final List<String> keys = new ArrayList<String>();
            for (final Map.Entry<String, CacheEntry> entry : temporaryEntries.entrySet()) {
                if (filePath.equals(entry.getValue().filePath)) {
                    keys.add(entry.getKey());
                }
            }
            for (final String key : keys) {
                temporaryEntries.remove(key);
            }
        }
    }


    @Nullable
    final CacheEntry getEntry(final AdResponse.Link from) {
        synchronized (lock) {
            // hasFallback true reads the persistent map and false the temporary one, keyed by the
            // link's url. A missing key yields null.
            final Map<String, CacheEntry> entries = from.hasFallback ? persistentEntries : temporaryEntries;
            return entries.get(from.url);
        }
    }
}
