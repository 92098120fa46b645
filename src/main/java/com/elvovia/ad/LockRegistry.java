package com.elvovia.ad;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Gives each file path one lock shared by concurrent fetches. The entries map also serves as the
 * monitor for refCount.
 */
final class LockRegistry {
    static final class LockEntry {
        // Read and written while holding the entries map monitor.
        int refCount = 1;

        ReentrantLock lock = new ReentrantLock();
    }

    final HashMap<String, LockEntry> entries = new HashMap<String, LockEntry>();
}
