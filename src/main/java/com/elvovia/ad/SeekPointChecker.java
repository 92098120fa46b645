package com.elvovia.ad;

final class SeekPointChecker {

    private int trackIndex;
    private final MediaCodecExtractor extractor;

    /**
     * With no source or sample index, every point counts as in range. With an index but no table for
     * this track, none does.
     */
    final boolean isInRange(long timeUs, long keyTimeUs, long nextCurrentPositionUs) {
        SampleExtractor movie = this.extractor.value.source;
        SampleIndex sampleIndex = (movie != null)
                ? movie.getSampleIndex()
                : null;
        if (sampleIndex == null) {
            return true;
        }
        long[] sampleTable = sampleIndex.getSampleTimes(this.trackIndex);
        if (sampleTable == null) {
            return false;
        }
        // Uses the entry two places after the one floorIndex returns for keyTimeUs. It must exist
        // and lie in (nextCurrentPositionUs, timeUs].
        int idx = BinarySearch.floorIndex(sampleTable, keyTimeUs) + 2;
        return idx < sampleTable.length && sampleTable[idx] <= timeUs && sampleTable[idx] > nextCurrentPositionUs;
    }

    SeekPointChecker(MediaCodecExtractor extractor, int trackIndex) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
    }
}
