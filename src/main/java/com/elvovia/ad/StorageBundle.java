/*
 * Groups the file store, cache registry and in-memory cache handed to AdRequestController, and
 * offers a set difference over file paths.
 */
package com.elvovia.ad;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

final class StorageBundle {
    final AdCacheStore storage;
    final CacheRegistry registry;
    final AdCache cache;

    StorageBundle(AdCacheStore storage, CacheRegistry registry, AdCache cache) {
        this.storage = storage;
        this.registry = registry;
        this.cache = cache;
    }

    /**
     * Returns the source paths that no entry's filePath matches; sources {a, b, c} with entries at
     * a and c give {b}. Order is lost and duplicates collapse because both sides go through
     * HashSets.
     */
    static Collection<String> subtractSavedFiles(final Collection<String> sourceFiles, final Collection<CacheEntry> targetFiles) {
        final Set<String> index = new HashSet<String>();
        for(CacheEntry item : targetFiles) {
            index.add(item.filePath);
        }
        final Set<String> result = new HashSet<String>();
        for(String source : sourceFiles) {
            if(!index.contains(source)) {
                result.add(source);
            }
        }
        return result;
    }
}
