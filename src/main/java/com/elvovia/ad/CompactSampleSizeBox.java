package com.elvovia.ad;

// 'stz2': the compact sample sizes, one per sample (read when a track has no stsz).
final class CompactSampleSizeBox extends Box {
    int[] sizes;
}
