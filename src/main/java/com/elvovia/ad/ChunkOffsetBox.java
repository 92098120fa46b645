package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;

// 'stco': the 32-bit file offsets of the chunks.
final class ChunkOffsetBox extends Box {
    final List<Integer> offsets = new ArrayList<>();
}
