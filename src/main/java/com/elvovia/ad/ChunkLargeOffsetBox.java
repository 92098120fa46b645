package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;

// 'co64': the 64-bit file offsets of the chunks, narrowed to int.
final class ChunkLargeOffsetBox extends Box {
    final List<Integer> offsets = new ArrayList<>();
}
