package com.elvovia.ad;

/**
 * Codes of AdResponse.commitTiming: when a shown ad is stored as shown.
 */
final class CommitTiming {
    static final int AFTER_IMPRESSION = 1;
    static final int AFTER_VIEW_THROUGH = 2;
    static final int AFTER_PLAYBACK = 3;

    private CommitTiming() {
    }
}
