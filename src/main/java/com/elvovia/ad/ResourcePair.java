/*
 * Holds an AdResponse and a BufferLevel, both set once in the constructor.
 */
package com.elvovia.ad;

final class ResourcePair {
    final AdResponse format;
    final BufferLevel source;

    ResourcePair(AdResponse format, BufferLevel source) {
        this.format = format;
        this.source = source;
    }
}
