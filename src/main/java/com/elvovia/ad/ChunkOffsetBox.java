package com.elvovia.ad;

// 'stz2': the compact sample sizes, one per sample (read when a track has no stsz).
final class ChunkOffsetBox extends Box {
    int[] offsets;
}
