package com.elvovia.ad;

/**
 * Pairs a cache key with whether it belongs in persistent storage.
 */
final class CacheKey {
    final String key;

    final boolean persistent;
    CacheKey(String key, boolean persistent) {
        this.key = key;
        this.persistent = persistent;
    }
}
