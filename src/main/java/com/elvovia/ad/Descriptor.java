package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;

// An MPEG-4 descriptor of an esds box (the root is the ES_Descriptor, tag 0x03) and the descriptors it holds.
class Descriptor {
    final List<Descriptor> children = new ArrayList<>();
}
