/*
 * Integer constants naming the video and audio tracks for getSampleTimes lookups.
 */
package com.elvovia.ad;

final class TrackKind {
    private TrackKind() {
    }

    public static final int VIDEO = 0x1;
    public static final int AUDIO = 0x2;

    private static final int[] VALUES = {
        VIDEO,
        AUDIO,
    };
}
