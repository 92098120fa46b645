package com.elvovia.ad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The load listeners of each ad, grouped by the ad's key, with the state each one wants the ad's
 * resources in. Locks are taken this lock first, then a group's lock.
 */
final class ListenerRegistry {
    final Object lock = new Object();
    final Map<String, ListenerGroup> groups = new HashMap<>();

    static final class Registration {
        final TaskListener listener;
        final AdState state;

        Registration(TaskListener listener, AdState state) {
            this.listener = listener;
            this.state = state;
        }
    }

    static final class ListenerGroup {
        final Object lock = new Object();
        final AdManifestState request;
        /**
         * Registrations by listener.
         */
        final Map<String, List<Registration>> listeners = new HashMap<>();

        ListenerGroup(AdManifestState request) {
            this.request = request;
        }

        final boolean isEmpty() {
            synchronized (lock) {
                return listeners.isEmpty();
            }
        }
    }

    /**
     * The load mode an AdLoader finished.
     */
    static final class LoadModeUpdate {
        final int loadMode;

        LoadModeUpdate(int loadMode) {
            this.loadMode = loadMode;
        }
    }

    private static String keyOf(AdManifestState req) {
        return req.manifest.videoSize.getHash();
    }

    private static String keyOf(TaskListener listener) {
        return Integer.toHexString(System.identityHashCode(listener));
    }

    /**
     * The listener wants nothing (more) of the ad: its registrations go, and the group with them
     * once no listener is left, so that the planner stops a download no one waits for.
     */
    final void unregister(AdManifestState req, TaskListener listener) {
        String id = keyOf(req);
        synchronized (lock) {
            ListenerGroup group = groups.get(id);
            if (group != null) {
                synchronized (group.lock) {
                    group.listeners.remove(keyOf(listener));
                }
                if (group.isEmpty()) {
                    groups.remove(id);
                }
            }
        }
    }

    final void register(AdManifestState req, TaskListener listener, AdState state) {
        String id = keyOf(req);
        synchronized (lock) {
            ListenerGroup group = groups.get(id);
            if (group == null) {
                group = new ListenerGroup(req);
                groups.put(id, group);
            }
            synchronized (group.lock) {
                List<Registration> list = group.listeners.get(keyOf(listener));
                if (list == null) {
                    list = new ArrayList<>();
                    group.listeners.put(keyOf(listener), list);
                }
                list.add(new Registration(listener, state));
            }
        }
    }

    /**
     * Takes the ad's group out and gives every listener it held, once each: a failed or broken off
     * load ends every registration of the ad, and the next load of it starts anew.
     */
    final List<TaskListener> getListeners(AdManifestState req) {
        List<TaskListener> result = new ArrayList<>();
        synchronized (lock) {
            ListenerGroup group = groups.remove(keyOf(req));
            if (group != null) {
                synchronized (group.lock) {
                    for (List<Registration> list : group.listeners.values()) {
                        if (!list.isEmpty()) {
                            result.add(list.get(0).listener);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The highest state wanted for each ad.
     */
    final Map<String, AdState> getStates() {
        Map<String, AdState> states = new HashMap<>();
        synchronized (lock) {
            for (Map.Entry<String, ListenerGroup> entry : groups.entrySet()) {
                AdState max = AdState.ZERO;
                ListenerGroup group = entry.getValue();
                synchronized (group.lock) {
                    for (List<Registration> list : group.listeners.values()) {
                        for (Registration r : list) {
                            if (r.state.value > max.value) {
                                max = r.state;
                            }
                        }
                    }
                }
                states.put(entry.getKey(), max);
            }
        }
        return states;
    }

    final Map<String, AdManifestState> getRequests() {
        Map<String, AdManifestState> requests = new HashMap<>();
        synchronized (lock) {
            for (Map.Entry<String, ListenerGroup> entry : groups.entrySet()) {
                requests.put(entry.getKey(), entry.getValue().request);
            }
        }
        return requests;
    }

    /**
     * Drops the groups that no listener waits on any more.
     */
    final void refresh() {
        synchronized (lock) {
            List<String> empty = new ArrayList<>();
            for (Map.Entry<String, ListenerGroup> entry : groups.entrySet()) {
                if (entry.getValue().isEmpty()) {
                    empty.add(entry.getKey());
                }
            }
            for (String id : empty) {
                groups.remove(id);
            }
        }
    }
}
