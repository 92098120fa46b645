package com.elvovia.ad;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/// Tracks which CacheEntry instances each AdManifestState uses.
/// Holds weak references to every AdManifestState instance under consideration.
final class CacheRegistry {
    final Object lock;

    /// A list of WeakReferences each with a list of CacheEntry objects associated with the
    /// referent.
    final List<RegistryEntry> entries;

    final AdCache cache;

    /// Pairs a weakly held AdManifestState with the CacheEntry objects it uses.
    static final class RegistryEntry {
        /**
         * Weak, so the registry never keeps an AdManifestState alive on its own.
         */
        WeakReference<AdManifestState> ref;
        List<CacheEntry> resources; /// for AdManifestState.

        RegistryEntry(
                WeakReference<AdManifestState> reference,
                List<CacheEntry> resourcesInRequest) {
            this.ref = reference;
            this.resources = resourcesInRequest;
        }
    }

    CacheRegistry(AdCache cache) {
        this.lock = new Object();
        this.entries = new ArrayList<>();
        this.cache = cache;
    }

    /// Drops the records of collected AdManifestState instances and returns the CacheEntry
    /// objects they used.
    final Collection<CacheEntry> removeDeadResources() {
        // A set, so an entry shared by several dead states is returned once.
        Set<CacheEntry> resourcesToBeRemoved = new HashSet<>();
        List<RegistryEntry> refsToBeRemoved = new ArrayList<>();

        synchronized (this.lock) {

            for (RegistryEntry entry : this.entries) {
                final AdManifestState ref = entry.ref.get();
                if (ref == null) { /// This AdManifestState instance is dead.
                    // The result can include entries that a live state also lists.
                    // getLiveResources gives those.
                    resourcesToBeRemoved.addAll(entry.resources);
                    refsToBeRemoved.add(entry);
                }
            }

            /// Finally, let's clean up the backing data structures to reflect the change.
            this.entries.removeAll(refsToBeRemoved);
        }

        return resourcesToBeRemoved;
    }

    /// Collects the CacheEntry objects of every AdManifestState instance that is still alive.
    final Set<CacheEntry> getLiveResources() {
        // A new set is built on each call, so the caller can use it outside the lock.
        Set<CacheEntry> resourcesReferenced = new HashSet<>();
        synchronized (this.lock) {
            for (RegistryEntry entry : this.entries) {
                final AdManifestState ref = entry.ref.get();
                if (ref != null) { /// This AdManifestState instance is alive.
                    resourcesReferenced.addAll(entry.resources);
                }
            }
        }

        return resourcesReferenced;
    }
}
