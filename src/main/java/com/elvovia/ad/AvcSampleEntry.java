package com.elvovia.ad;

// 'avc1': an H.264 visual sample entry; its children hold avcC.
final class AvcSampleEntry extends Box {
    int width;
    int height;
}
