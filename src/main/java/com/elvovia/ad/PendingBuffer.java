package com.elvovia.ad;

import java.nio.ByteBuffer;

/**
 * Keeps a buffer's index, its byte size and its contents together.
 */
final class PendingBuffer {
    int index;
    int size;
    ByteBuffer buffer;

    PendingBuffer(int index, int size, ByteBuffer buffer) {
        this.index = index;
        this.size = size;
        this.buffer = buffer;
    }
}
