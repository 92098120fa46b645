/*
 * Marks a cache entry failed, then removes ads using it; sink must be set.
 */
package com.elvovia.ad;

final class EventDispatcher {
    AdRepository sink;

    final void dispatch(CacheEntry entry, MediaErrorType cause) {
        entry.fail(cause);
        sink.removeAdsUsing(entry);
    }
}
