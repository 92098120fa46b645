package com.elvovia.ad;

/**
 * The advertising id (or the stored UUID standing in for it) and whether ad tracking is limited.
 */
final class AdIdInfo {
    final String id;

    final boolean limitAdTracking;
    AdIdInfo(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }
}
