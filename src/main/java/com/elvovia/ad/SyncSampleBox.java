package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;

// 'stss': the 1-based numbers of the key frames. No parent of the stco/co64 classes.
final class SyncSampleBox extends Box {
    final List<Integer> sampleNumbers = new ArrayList<>();
}
