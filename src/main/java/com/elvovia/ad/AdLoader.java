/*
 * Builds, but does not start, a worker thread that fetches the resources of one ad. The thread
 * walks the cache entries of the ad and asks FetchPolicy whether each entry needs a fetch. It then
 * downloads each entry that does, up to a byte cap chosen by the load mode. The first failed fetch
 * ends the walk with a ready or failed callback. If no fetch fails, it reports progress.
 */
package com.elvovia.ad;

/// Fetches the resources of an ad on a worker thread and reports the result to a listener.
final class AdLoader {
    final Fetcher downloader;
    final AdManifestState adRequest;
    final AdCache cache;
    final int loadMode;
    private final FetchPolicy fetchPolicy;
    final AdLoadListener callback;
    final Thread worker;

    AdLoader(AdManifestState adRequest, int loadMode, AdCache cache, Fetcher downloader,
             AdLoadListener callback, FetchPolicy fetchPolicy) {
        this.adRequest = adRequest;
        this.loadMode = loadMode;
        this.cache = cache;
        this.downloader = downloader;
        this.fetchPolicy = fetchPolicy;
        worker = new Thread(new SafeTask() {
            @Override
            void execute() {
                for (CacheEntry cacheEntry : cache.getEntries(adRequest)) {
                    int shouldFetch = FetchPolicy.shouldFetch(adRequest, cacheEntry, loadMode);
                    // A result of zero or less means this entry needs no fetch, so it is skipped
                    // without touching the downloader.
                    if (shouldFetch <= 0) {
                        continue;
                    }
                    // In PARTIAL mode the cap is the entry's required count from the ad's links,
                    // which is 0 if the entry's key matches no link URL. Otherwise the cap is a
                    // fixed 1073741824.
                    int maxBytesToDownload = loadMode == LoadMode.PARTIAL
                            ? adRequest.getRequiredCount(cacheEntry)
                            : 1073741824;
                    Result result = downloader.fetch(cacheEntry, maxBytesToDownload);
                    if (!result.success) {
                        // Connection and server errors end the walk with onAdReady, while any
                        // other error ends it with onAdFailed naming the entry. The remaining
                        // entries are not fetched in either case.
                        switch (result.error) {
                            case NETWORK_CONNECTION_ERROR:
                            case NETWORK_SERVER_ERROR:
                                callback.onAdReady(AdLoader.this);
                                return;
                            default:
                                callback.onAdFailed(AdLoader.this, cacheEntry, result.error);
                                return;
                        }
                    }
                }
                // Reached only when every fetch that was tried succeeded, including the case where
                // no entry needed a fetch.
                callback.onAdProgress(AdLoader.this, loadMode);
            }
        });
        this.callback = callback;
    }

}
