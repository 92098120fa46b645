package com.elvovia.ad;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Splits the input loaders into toStop and adds registry ad ids to toStart, holding PLAYING
 * entries to MAX_STORED and loaded ones to at most one.
 */
final class AdSlotPlanner implements Planner {

    /**
     * Cap on PLAYING entries counted by plan, both input loaders and padded registry ad ids.
     */
    private static final int MAX_STORED = 5;

    /**
     * Returns up to num loaders whose state is PLAYING, in list order. Callers pass num >= 1; with
     * 0 a single match would still be returned, because the size check runs after the add.
     */
    private static Collection<AdLoader> selectPlaying(List<AdLoader> items, Map<String, AdState> itemStates, int num) {
        List<AdLoader> results = new ArrayList<>();

        for (AdLoader i : items) {
            AdState s = itemStates.get(i.adRequest.manifest.videoSize.getHash());
            boolean hasState = s != null;
            boolean isPlaying = s == AdState.PLAYING;

            if (!(hasState & isPlaying)) {
                continue;
            }

            results.add(i);
            if (results.size() >= num) {
                break;
            }
        }
        return results;
    }

    /**
     * Returns up to num loaders with any known state other than PLAYING, in list order. Loaders
     * with no state are skipped.
     */
    private static Collection<AdLoader> selectNotPlaying(List<AdLoader> items, Map<String, AdState> itemStates, int num) {
        List<AdLoader> results = new ArrayList<>();

        for (AdLoader i : items) {
            AdState s = itemStates.get(i.adRequest.manifest.videoSize.getHash());
            boolean hasState = s != null;
            boolean isNotPlaying = s != AdState.PLAYING;

            if (!(hasState & isNotPlaying)) {
                continue;
            }

            results.add(i);
            if (results.size() >= num) {
                break;
            }
        }
        return results;
    }

    /**
     * Ids of PLAYING registry ads that belong to none of the given loaders, in the state map's
     * iteration order, at most num of them.
     */
    private static Collection<String> pickPlayingIds(List<AdLoader> items, Map<String, AdState> itemStates, int num) {
        List<String> itemHashes = new ArrayList<>();
        for (AdLoader i : items) {
            itemHashes.add(i.adRequest.manifest.videoSize.getHash());
        }

        List<String> results = new ArrayList<>();
        for (Map.Entry<String, AdState> x : itemStates.entrySet()) {
            if (itemHashes.contains(x.getKey())) {
                continue;
            }
            if (x.getValue() != AdState.PLAYING) {
                continue;
            }
            results.add(x.getKey());
            if (results.size() >= num) {
                break;
            }
        }
        return results;
    }

    /**
     * Same as pickPlayingIds, but for entries in LOADED or WARMING_UP.
     */
    private static Collection<String> pickLoadedIds(List<AdLoader> items, Map<String, AdState> itemStates, int num) {
        List<String> itemHashes = new ArrayList<>();
        for (AdLoader i : items) {
            itemHashes.add(i.adRequest.manifest.videoSize.getHash());
        }

        List<String> results = new ArrayList<>();
        for (Map.Entry<String, AdState> x : itemStates.entrySet()) {
            if (itemHashes.contains(x.getKey())) {
                continue;
            }
            if (x.getValue() != AdState.LOADED && x.getValue() != AdState.WARMING_UP) {
                continue;
            }
            results.add(x.getKey());
            if (results.size() >= num) {
                break;
            }
        }
        return results;
    }

    @Override
    public final LoadPlan plan(ListenerRegistry registry, List<AdLoader> inputItems) {

        // Refresh first so getStates reflects the current registry.
        registry.refresh();
        final Map<String, AdState> itemStates = registry.getStates();

        LoadPlan plan = new LoadPlan();

        // Work on a copy so removals never touch the caller's list.
        List<AdLoader> freeItems = new ArrayList<>(inputItems);
        int numPlaying = 0;
        int numUsed = 0;

        // Loaders without a state go straight to the queue; the others are counted by state.
        Iterator<AdLoader> iter = freeItems.iterator();
        while (iter.hasNext()) {
            AdLoader x = iter.next();
            AdState s = itemStates.get(x.adRequest.manifest.videoSize.getHash());

            // ZERO is treated the same as having no state.
            boolean isNew = s == null || s == AdState.ZERO;
            if (isNew) {
                plan.toStop.add(x);
                iter.remove();
            } else if (s == AdState.PLAYING) {
                numPlaying++;
            } else if (s == AdState.LOADED || s == AdState.WARMING_UP) {
                numUsed++;
            }
        }

        // Drop playing
        if (numPlaying > MAX_STORED) {
            // Every counted PLAYING loader is still in freeItems, so exactly numPlaying - 5 are
            // found; e.g. 7 playing moves the first 2 to toStop, leaving 5.
            Collection<AdLoader> toDropPlaying = selectPlaying(freeItems, itemStates, numPlaying - MAX_STORED);
            freeItems.removeAll(toDropPlaying);
            plan.toStop.addAll(toDropPlaying);
            int dropped = toDropPlaying.size();
            numPlaying -= dropped;
        }

        // Keep playing
        if (numPlaying < MAX_STORED) {
            // Pads up to 5 with PLAYING registry ads not tied to any input. E.g. 3 playing asks
            // for 2; if only 1 exists, numPlaying ends at 4 and maxTop becomes 1.
            Collection<String> keptIds = pickPlayingIds(freeItems, itemStates, MAX_STORED - numPlaying);
            plan.toStart.addAll(keptIds);
            int kept = keptIds.size();
            numPlaying += kept;
        }

        // At most one loaded ad is kept, and only while there is room left.
        int maxTop = Math.min(MAX_STORED - numPlaying, 1);

        // Drop extra fresh
        if (numUsed > maxTop) {
            // When maxTop is 0, every counted loaded loader is moved to toStop.
            Collection<AdLoader> toDropFresh = selectNotPlaying(freeItems, itemStates, numUsed - maxTop);
            freeItems.removeAll(toDropFresh);
            plan.toStop.addAll(toDropFresh);
            int dropped = toDropFresh.size();
            numUsed -= dropped;
        }

        // Keep top
        if (numUsed < maxTop) {
            // Only runs when maxTop is 1 and no input loader is loaded; adds at most one registry
            // ad id.
            Collection<String> keptIds = pickLoadedIds(freeItems, itemStates, maxTop - numUsed);
            plan.toStart.addAll(keptIds);
            int kept = keptIds.size();
            numUsed += kept;
        }

        return plan;
    }
}
