package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;

/**
 * Two separate lists. This class keeps no link between their entries.
 */
final class PendingQueue {
    List<AdLoader> pendingItems = new ArrayList<AdLoader>();
    List<String> pendingNames = new ArrayList<String>();
}
