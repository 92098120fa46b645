/*
 * Coordinates ad resource downloads: load() turns a priority into a load mode and a registration
 * in a ListenerRegistry, and startPending() asks the Planner which AdLoader workers to start and
 * stop. Each AdLoader reports back through the AdLoadListener methods, which drop it from the
 * running list, update registrations or notify listeners, then plan again. The running list is
 * guarded by lock; worker threads are interrupted and started only after that lock is released.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ResourceLoader implements AdLoadListener {
    private final Object lock = new Object();
    private final AdCache cache;
    private final Planner planner;
    private final Fetcher fetcher;
    private final FetchPolicy fetchPolicy;
    /**
     * Loaders currently running; read and changed only while holding lock.
     */
    private final List<AdLoader> tasks = new ArrayList<>();
    private final ListenerRegistry registry;

    @Override
    public final void onAdReady(AdLoader l) {
        // A network error: the ad's registrations end, so that the loader is not started again at
        // once; the next load of the ad resumes where this one stopped.
        registry.getListeners(l.adRequest);
        synchronized (lock) {
            tasks.remove(l);
        }
        // Replanning after removal lets the planner start loaders for requests still registered.
        startPending();
    }

    @Override
    public final void onAdFailed(AdLoader l, CacheEntry e, MediaErrorType error) {
        List<TaskListener> listeners = this.registry.getListeners(l.adRequest);
        for (TaskListener listener : listeners) {
            listener.onResult(l.adRequest, e, error);
        }
        synchronized (lock) {
            tasks.remove(l);
        }
        startPending();
    }

    @Override
    public final void onAdProgress(AdLoader l, int loadMode) {
        synchronized (lock) {
            tasks.remove(l);
        }
        ListenerRegistry c = registry;
        String id = l.adRequest.manifest.videoSize.getHash();
        // Locks are taken registry lock first, then group lock.
        synchronized (c.lock) {
            ListenerRegistry.ListenerGroup group = c.groups.get(id);
            if (group != null) {
                ListenerRegistry.LoadModeUpdate update = new ListenerRegistry.LoadModeUpdate(loadMode);
                synchronized (group.lock) {
                    ArrayList<String> emptyKeys = new ArrayList<>();
                    for (Map.Entry<String, List<ListenerRegistry.Registration>> entry : group.listeners.entrySet()) {
                        List<ListenerRegistry.Registration> registrations = entry.getValue();
                        // After a removal i steps back so the element shifted into slot i is
                        // checked; for [WARMING_UP, LOADED] and a partial load, index 0 goes and
                        // LOADED, now at 0, is checked and kept.
                        for (int i = 0; i < registrations.size(); i++) {
                            AdState state = registrations.get(i).state;
                            // A full load satisfies every registration; a partial one only warming-up ones.
                            if (update.loadMode == LoadMode.FULL || state == AdState.WARMING_UP) {
                                registrations.remove(i);
                                i--;
                            }
                        }
                        // Empty lists are collected and removed after the loop, since removing
                        // while iterating entrySet would throw ConcurrentModificationException.
                        if (registrations.size() == 0) {
                            emptyKeys.add(entry.getKey());
                        }
                    }
                    for (String key : emptyKeys) {
                        group.listeners.remove(key);
                    }
                }
                // A group with no registrations left is removed from the registry.
                if (group.isEmpty()) {
                    c.groups.remove(id);
                }
            }
        }
        startPending();
    }

    ResourceLoader(AdCache cache, Planner planner, Fetcher fetcher, FetchPolicy fetchPolicy) {
        this.cache = cache;
        this.planner = planner;
        this.fetcher = fetcher;
        this.fetchPolicy = fetchPolicy;
        this.registry = new ListenerRegistry();
    }

    /**
     * Planning and the running-list update happen under lock; threads are interrupted and started
     * afterwards, outside it.
     */
    private void startPending() {
        List<AdLoader> started = new ArrayList<>();
        final LoadPlan plan;
        synchronized (lock) {
            Map<String, AdState> states = this.registry.getStates();
            Map<String, AdManifestState> requests = this.registry.getRequests();
            plan = planner.plan(this.registry, tasks);
            // Loaders the planner stops leave the running list before their threads are
            // interrupted below.
            tasks.removeAll(plan.toStop);
            for (String id : plan.toStart) {
                AdManifestState req = requests.get(id);
                // An id with no registered request is skipped and gets no loader.
                if (req == null) {
                    continue;
                } // not found.
                int mode;
                // A warming-up request only needs a partial load; every other state gets a full
                // one.
                if (states.get(id) == AdState.WARMING_UP) {
                    mode = LoadMode.PARTIAL;
                } else {
                    mode = LoadMode.FULL;
                }
                AdLoader l = new AdLoader(req, mode, cache, fetcher, this, fetchPolicy);
                tasks.add(l);
                started.add(l);
            }
        }
        for (AdLoader l : plan.toStop) {
            l.worker.interrupt();
        }
        for (AdLoader l : started) {
            l.worker.start();
        }
    }

    /**
     * NONE only unregisters the listener and never starts a download.
     */
    final void load(AdManifestState req, TaskListener listener, LoadOptions options) {
        // Stays 0 for a priority matching no case below.
        int f = 0;
        switch (options.getPriority()) {
            case LoadPriority.NONE:
                registry.unregister(req, listener);
                return;
            case LoadPriority.PLAY:
                f = LoadMode.FULL;
                break;
            case LoadPriority.WARM_UP: {
                f = LoadMode.PARTIAL;
                break;
            }
            case LoadPriority.LOAD:
            case LoadPriority.PREFETCH:
            case LoadPriority.RELOAD: {
                f = LoadMode.FULL;
                break;
            }
        }
        // If no entry lacks bytes for mode f, including when there are no entries, the listener is
        // unregistered and no loader starts.
        boolean cachable = false;
        for (CacheEntry e : fetchPolicy.resources.getEntries(req)) {
            // A positive value means this entry still needs fetching for mode f, which is enough
            // to register.
            if (FetchPolicy.shouldFetch(req, e, f) > 0) {
                cachable = true;
                break;
            }
        }
        if (!cachable) {
            registry.unregister(req, listener);
            return;
        }
        switch (options.getPriority()) {
            case LoadPriority.NONE: {
                this.registry.unregister(req, listener);
                break;
            }
            case LoadPriority.LOAD:
            case LoadPriority.PREFETCH:
            case LoadPriority.RELOAD: {
                // LOAD, PREFETCH and RELOAD register as LOADED, PLAY as PLAYING and WARM_UP as
                // WARMING_UP, which startPending later turns into a partial load.
                this.registry.register(req, listener, AdState.LOADED);
                break;
            }
            case LoadPriority.PLAY: {
                this.registry.register(req, listener, AdState.PLAYING);
                break;
            }
            case LoadPriority.WARM_UP: {
                this.registry.register(req, listener, AdState.WARMING_UP);
                break;
            }
        }
        // Runs even when no registration was made, so the planner sees the current state.
        startPending();
    }
}
