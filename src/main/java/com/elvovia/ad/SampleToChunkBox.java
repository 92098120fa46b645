package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;

// 'stsc': from each (1-based) firstChunk on, the chunks hold samplesPerChunk samples.
final class SampleToChunkBox extends Box {
    final List<Entry> entries = new ArrayList<>();

    static final class Entry {
        final int firstChunk;
        final int samplesPerChunk;

        Entry(int firstChunk, int samplesPerChunk) {
            this.firstChunk = firstChunk;
            this.samplesPerChunk = samplesPerChunk;
        }
    }
}
