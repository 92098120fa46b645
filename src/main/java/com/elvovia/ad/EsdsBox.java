package com.elvovia.ad;

// 'esds': the elementary stream descriptor of an mp4a entry.
final class EsdsBox extends Box {
    Descriptor descriptor;
}
