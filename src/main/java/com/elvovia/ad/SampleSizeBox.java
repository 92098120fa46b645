package com.elvovia.ad;

// 'stsz': the sample sizes; uniformSize is 0 when each sample has its own size in sizes.
final class SampleSizeBox extends Box {
    int uniformSize;
    int sampleCount;
    int[] sizes;
}
