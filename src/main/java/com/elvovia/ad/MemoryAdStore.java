/*
 * Keeps an ad's expiry timestamps and its per-event integer and boolean values in three in-memory
 * maps. Every method that reads or writes these maps is synchronized on the instance, so calls
 * from different threads run one at a time. load replaces all contents by parsing three
 * comma-separated sections that are split by empty lines. toString writes the same three sections
 * in the same order. evict prunes all three maps down to a given set of ads.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MemoryAdStore implements AdStore {
    @Override
    synchronized public final void load(@Nullable String rawAdInfo) {
        this.expiries.clear();
        this.intValues.clear();
        this.boolValues.clear();

        if (rawAdInfo == null || rawAdInfo.equals("")) return;

        /// Parse an ad information string in memory.
        /// Sections are separated by empty lines: expiries, integer values, boolean values.
        {
            // split drops trailing empty strings, so blank lines at the end never advance the
            // section. Every inner empty line advances partitionId by one, so two blank lines in a
            // row skip a whole section. Lines after the third section match no case and are
            // ignored.
            String[] lines = rawAdInfo.split("\n");
            int partitionId = 0;
            for (String line : lines) {
                if (line.equals("")) { /// Look for a partition separator.
                    partitionId++;
                    continue;
                }
                switch(partitionId) {
                    case 0: {
                        // For example, "3,7,42,90000" stores 90000 under AdInfo(3,7,42). A line
                        // with any other number of fields, such as a whitespace-only line, is
                        // skipped.
                        String[] toks = line.split(",");

                        /// This data item is an entry expiry timestamp.
                        if (toks.length != 4) continue;
                        try {
                            int first = Integer.parseInt(toks[0].trim());
                            int second = Integer.parseInt(toks[1].trim());
                            int third = Integer.parseInt(toks[2].trim());
                            Long value = Long.parseLong(toks[3].trim());

                            this.expiries.put(new AdInfo(first, second, third), value);
                        } catch (NumberFormatException e) { }
                        break;
                    }
                    case 1: {
                        String[] toks = line.split(",");

                        // For example, "click,1,2,3,5" stores 5 under AdInfo(1,2,3) in the "click"
                        // group. The inner map is created the first time an event type is seen.
                        if (toks.length != 5) continue;
                        try {
                            String event = toks[0].trim();
                            int first = Integer.parseInt(toks[1].trim());
                            int second = Integer.parseInt(toks[2].trim());
                            int third = Integer.parseInt(toks[3].trim());
                            int value = Integer.parseInt(toks[4].trim());

                            if (!intValues.containsKey(event))
                                intValues.put(event, new HashMap<>());

                            /// This data item is an integer statistic.
                            intValues.get(event).put(new AdInfo(first, second, third), value);
                        } catch (NumberFormatException e) { }
                        break;
                    }
                    case 2: {
                        String[] toks = line.split(",");

                        /// This data item is a boolean statistic.
                        if (toks.length != 5) continue;
                        try {
                            String event = toks[0].trim();
                            int first = Integer.parseInt(toks[1].trim());
                            int second = Integer.parseInt(toks[2].trim());
                            int third = Integer.parseInt(toks[3].trim());
                            // parseBoolean does not throw: "true" in any case gives true, and any
                            // other text gives false. Only the three AdInfo fields can make this
                            // line be skipped.
                            boolean value = Boolean.parseBoolean(toks[4].trim());

                            if (!boolValues.containsKey(event))
                                boolValues.put(event, new HashMap<>());

                            boolValues.get(event).put(new AdInfo(first, second, third), value);
                        } catch (NumberFormatException e) { }
                        break;
                    }
                }
            }
        }
    }


    private static final String LOG_TAG = "com.elvovia.ad.n";

    private final Map<AdInfo, Long> expiries;
    /**
     * The outer key is the event type and the inner map holds one value per ad. Boolean values use
     * the same layout.
     */
    private final Map<String, Map<AdInfo, Integer>> intValues;
    private final Map<String, Map<AdInfo, Boolean>> boolValues;

    private final AdComponent storage;

    MemoryAdStore(AdComponentFactory adCompFactory) {
        this.expiries = new HashMap <>();
        this.intValues = new HashMap <>();
        this.boolValues = new HashMap<>();
        this.storage = adCompFactory.create(LOG_TAG);
    }

    /**
     * Prunes every group to the ads in lastAds and then drops every group that ended up empty,
     * including groups that were already empty. For example, with lastAds = {A}, "click" {A:1,
     * B:2} becomes {A:1}, and "view" {B:3} is removed.
     */
    private static <E> void evictEmptyGroups(
            Collection<AdInfo> lastAds,
            Collection<Map.Entry<String, Map<AdInfo, E>>> groups) {
        Set<String> emptyKeys = new HashSet<>();
        for (Map.Entry<String, Map<AdInfo, E>> entry : groups) {
            evictUnusedKeys(lastAds, entry.getValue());
            if (entry.getValue().isEmpty()) {
                emptyKeys.add(entry.getKey());
            }
        }
        /// Drop the groups that became empty.
        Iterator<Map.Entry<String, Map<AdInfo, E>>> iterator = groups.iterator();
        while (iterator.hasNext()) {
            if (emptyKeys.contains(iterator.next().getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * Unused keys are gathered first and removed afterwards through the key-set view. Removing
     * entries while iterating over that same view would throw ConcurrentModificationException.
     */
    private static <E> void evictUnusedKeys(
            Collection<AdInfo> lastAds,
            Map<AdInfo, E> statistic) {
        Collection<AdInfo> keys = statistic.keySet();
        Set<AdInfo> unusedKeys = new HashSet<>();
        for (AdInfo item : keys) {
            if (!lastAds.contains(item)) unusedKeys.add(item);
        }

        keys.removeAll(unusedKeys);
    }

    @Override
    synchronized public final Long getExpiry(AdInfo adInfo) {
        // Returns null when no expiry is recorded for this ad.
        return this.expiries.get(adInfo);
    }

    @Override
    synchronized public final Map<AdInfo, Integer> getIntValues(String eventType) {
        // Returns null for an event type that has no group.
        return this.intValues.get(eventType);
    }

    @Override
    synchronized public final void putExpiry(AdInfo adInfo, Long expiry) {
        this.expiries.put(adInfo, expiry);
    }

    @Override
    synchronized public final void putIntValues(String eventType, List<AdSlotPair> slotPairs) {
        // The group for this event type is replaced as a whole. If two pairs name the same ad, the
        // later pair wins. An empty list stores an empty group, which the next evict removes.
        Map<AdInfo, Integer> priorities = new HashMap<>();
        for (AdSlotPair slotPair : slotPairs) {
            priorities.put(slotPair.adInfo, slotPair.priority);
        }
        this.intValues.put(eventType, priorities);
    }

    @Override
    synchronized public final void putBoolValues(String eventType, Map<AdInfo, Boolean> statusMap) {
        // Replaces the whole group for this event type with the given map.
        this.boolValues.put(eventType, statusMap);
    }

    @Override
    synchronized public final void evict(Collection<AdInfo> lastAds) {
        // Expiries are one flat map, so they are pruned directly. The grouped maps also lose
        // groups that become empty.
        evictUnusedKeys(lastAds, this.expiries);
        evictEmptyGroups(lastAds, this.intValues.entrySet());
        evictEmptyGroups(lastAds, this.boolValues.entrySet());
    }

    @Override
    @Nullable
    synchronized public final Map<AdInfo, Boolean> getBoolValues(String eventType) {
        return this.boolValues.get(eventType);
    }

    @Override
    synchronized public String toString() {
        StringBuilder result = new StringBuilder();
        // Each expiry line is name,version,id,value. HashMap order is unspecified, so the order of
        // lines can differ from one call to the next.
        for (Map.Entry<AdInfo, Long> entry : this.expiries.entrySet()) {
            AdInfo k = entry.getKey();
            result.append(k.name).append(',').append(k.version).append(',').append(k.id).append(',').append(entry.getValue().toString()).append('\n');
        }
        // The separator is written even when the section before it is empty. This keeps each later
        // section at the position load expects.
        result.append("\n");
        for (Map.Entry<String, Map<AdInfo, Integer>> rootEntry : this.intValues.entrySet()) {
            String eventType = rootEntry.getKey();
            Map<AdInfo, Integer> intStats = rootEntry.getValue();
            for (Map.Entry<AdInfo, Integer> dashboardEntry : intStats.entrySet()) {
                AdInfo k = dashboardEntry.getKey();
                result.append(eventType)
                        .append(',')
                        .append(k.name)
                        .append(',')
                        .append(k.version)
                        .append(',')
                        .append(k.id)
                        .append(',')
                        .append(dashboardEntry.getValue().toString())
                        .append('\n');
            }
        }
        // A second separator marks the start of the boolean section, just as the empty lines do in
        // load.
        result.append("\n");
        for (Map.Entry<String, Map<AdInfo, Boolean>> rootEntry : this.boolValues.entrySet()) {
            String eventType = rootEntry.getKey();
            Map<AdInfo, Boolean> boolStats = rootEntry.getValue();
            for (Map.Entry<AdInfo, Boolean> dashboardEntry : boolStats.entrySet()) {
                AdInfo k = dashboardEntry.getKey();
                result.append(eventType)
                        .append(',')
                        .append(k.name)
                        .append(',')
                        .append(k.version)
                        .append(',')
                        .append(k.id)
                        .append(',')
                        .append(dashboardEntry.getValue().toString())
                        .append('\n');
            }
        }
        return result.toString();
    }
}
