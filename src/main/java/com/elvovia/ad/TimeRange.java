/*
 * Immutable pair of start and end longs, with no ordering check.
 */
package com.elvovia.ad;

final class TimeRange {
    final long start;
    final long end;

    TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
