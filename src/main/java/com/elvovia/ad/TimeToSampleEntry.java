package com.elvovia.ad;

// One 'stts' entry: count samples, each lasting delta time scale units.
final class TimeToSampleEntry {
    final long count;
    final long delta;

    TimeToSampleEntry(long count, long delta) {
        this.count = count;
        this.delta = delta;
    }
}
