/*
 * Downloads a cache entry's data up to an end offset, returning success or error.
 */
package com.elvovia.ad;

interface Fetcher {
    FetchResult fetch(CacheEntry e, int end);
}
