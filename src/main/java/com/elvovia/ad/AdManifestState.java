package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/// Tracks the resources that one ad needs and whether the ad is ready.
final class AdManifestState {

    /// Guards `ready`.
    final Object lock;

    /// Whether the ad is ready. Initially false.
    boolean ready;

    /// The ad whose resources are tracked.
    final AdResponse manifest;

    /// The resources of the ad, as listed when this state was created.
    final List<AdResponse.Link> items;

    /**
     * Searches every link of the manifest and returns the first with the same URL, or null when
     * none matches.
     */
    @Nullable
    AdResponse.Link findItem(String url) {
        for (AdResponse.Link item : this.manifest.getAllLinks()) {
            if (item.url.equals(url)) {
                return item;
            }
        }
        return null;
    }

    private final AdCache cache;

    boolean isReady() {
        synchronized (lock) {
            return ready;
        }
    }

    boolean allLoaded() {
        for (AdResponse.Link resourceInfo : this.items) {
            CacheEntry fileOnDisk = this.cache.getEntry(resourceInfo);
            // A resource counts as loaded when it has no cache entry, has received at least flags
            // bytes, or is complete. An empty list counts as all loaded.
            if (fileOnDisk != null && fileOnDisk.receivedBytes < resourceInfo.flags && !fileOnDisk.complete) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 0 when the entry's key matches no link of the manifest.
     */
    public int getRequiredCount(CacheEntry resourceOnDisk) {
        AdResponse.Link root = findItem(resourceOnDisk.key);
        return root != null ? root.flags : 0;
    }

    /// Registers a cache entry for every resource of the ad and records the new state in the
    /// registry.
    static AdManifestState create(AdResponse manifest, AdCache cache, CacheRegistry registry) {
        List<AdResponse.Link> resources = manifest.getAllLinks();
        for (AdResponse.Link item : resources) {
            // The map is chosen by hasFallback. Links with the same URL share one entry, and an
            // existing entry is reused as is.
            synchronized (cache.lock) {
                Map<String, CacheEntry> entries = item.hasFallback
                        ? cache.persistentEntries
                        : cache.temporaryEntries;
                CacheEntry entry = entries.get(item.url);
                if (entry == null) {
                    /// An element of the list of entries is created for each unique URL.
                    entry = new CacheEntry(item.url, item.hasFallback);
                    entries.put(item.url, entry);
                }
            }
        }
        // The state is built only after every resource has its cache entry.
        AdManifestState result = new AdManifestState(manifest, resources, cache);
        CacheRegistry.RegistryEntry entry = new CacheRegistry.RegistryEntry (
                new WeakReference<>(result),
                registry.cache.getEntries(result));
        // The registry list is only changed under registry.lock.
        synchronized (registry.lock) {
            registry.entries.add(entry);
        }
        return result;
    }

    private AdManifestState(
            AdResponse manifest,
            List<AdResponse.Link> items,
            AdCache cache) {
        this.lock = new Object();
        this.ready = false;
        this.manifest = manifest;
        this.items = items;
        this.cache = cache;
    }
}
