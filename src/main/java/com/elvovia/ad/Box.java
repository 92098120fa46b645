package com.elvovia.ad;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An MP4 box and the boxes it holds. A box of a type not listed in TYPES stays a plain Box and its
 * body is skipped.
 */
class Box {
    static final byte[] UUID = {'u', 'u', 'i', 'd'};

    // The types BoxParser reads, each held by the class at the same place; the first eight hold boxes.
    static final List<String> TYPES = Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "stsd",
            "avc1", "mp4a", "mvhd", "mdhd", "hdlr", "avcC", "esds", "stts", "stsc", "stsz", "stz2",
            "stco", "co64", "stss");
    static final List<Class<? extends Box>> CLASSES = Arrays.asList(MovieBox.class, TrackBox.class,
            MediaBox.class, MediaInformationBox.class, SampleTableBox.class, SampleDescriptionBox.class,
            AvcSampleEntry.class, AudioSampleEntry.class, MovieHeader.class, MediaHeader.class,
            HandlerBox.class, AvcConfigBox.class, EsdsBox.class, TimeToSampleBox.class,
            SampleToChunkBox.class, SampleSizeBox.class, CompactSampleSizeBox.class, ChunkOffsetBox.class,
            ChunkLargeOffsetBox.class, SyncSampleBox.class);

    final List<Box> children = new ArrayList<>();

    // The four-character type of the boxes held by klass, e.g. "moov" for MovieBox.
    static byte[] typeOf(Class<? extends Box> klass) {
        return TYPES.get(CLASSES.indexOf(klass)).getBytes(StandardCharsets.US_ASCII);
    }
}
