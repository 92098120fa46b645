package com.elvovia.ad;

/**
 * Reads a cached ad file that may still be filling. Results arrive through the callbacks and also
 * in the returned FetchResult.
 */
interface AdFileReader {
    // Reads the available part of the range [start, end) of the cache file and passes it to the callback.
    FetchResult readRange(
            int start, int end, ByteChunkCallback callback, ErrorCallback errorCallback);
    // Reads the cache file from its beginning and passes the data to the callback.
    FetchResult readAll(ByteChunkCallback callback, ErrorCallback errorCallback);
    // Calls a callback function when the specified number of bytes are available in the beginning of the cache file.
    void prefetch(int length, ReadCallback callback);
    void close(); // Releases system resources.
}
