package com.elvovia.ad;

/**
 * Decides how many bytes of a cache entry are still to be fetched for a load mode.
 */
final class FetchPolicy {
    final AdCache resources;

    FetchPolicy(AdCache resources) {
        this.resources = resources;
    }

    /**
     * 0 for a complete entry. LoadMode.PARTIAL wants the link's required count of bytes, any other
     * mode the whole file (at most 2^30 bytes, the limit AdLoader fetches to).
     */
    static int shouldFetch(AdManifestState req, CacheEntry entry, int mode) {
        if (entry.complete) {
            return 0;
        }
        int wanted = mode == LoadMode.PARTIAL ? req.getRequiredCount(entry) : 1073741824;
        return Math.max(0, wanted - entry.receivedBytes);
    }
}
