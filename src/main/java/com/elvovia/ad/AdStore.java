/*
 * Declares storage of ad expiry timestamps and of integer and boolean values grouped by event
 * type, all keyed by AdInfo. It can also evict the values of ads outside a given collection and
 * load its contents from a raw string.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

interface AdStore {
    @Nullable Long getExpiry(AdInfo adInfo);
    @Nullable Map<AdInfo, Integer> getIntValues(String eventType);
    void putExpiry(AdInfo k, Long expiry);
    void putIntValues(String slotId, List<AdSlotPair> slotPairs);
    void putBoolValues(String eventType, Map<AdInfo, Boolean> statusMap);
    void evict(Collection<AdInfo> lastAds);
    @Nullable Map<AdInfo, Boolean> getBoolValues(String eventType);
    @Override String toString();
    void load(String rawAdInfo);
}
