package com.elvovia.ad;

// Receives data read from a cache file.
interface ByteChunkCallback {
    /**
     * In LocalFileReader, data starts at index, spanIndex carries the byte count, and
     * requestStartBytePosition carries the file offset.
     */
    void onChunk(byte[] data, int index, int spanIndex, int requestStartBytePosition, boolean isComplete);
}
