/*
 * Reads a cache entry's file for the AdFileReader interface. Each read first waits on the
 * CacheEntry for the requested bytes, then reads the available span at absolute offsets into one
 * buffer and hands it to the chunk callback. A single FileInputStream is opened on first use under
 * a lock and shared by later reads until close releases it.
 */
package com.elvovia.ad;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class LocalFileReader implements AdFileReader {
    private static final String TAG = "com.elvovia.ad.bi";
    private final CacheEntry dataSource;
    private final AdCacheStore fileOpener;

    /**
     * Guards opening and closing of the shared stream.
     */
    private final Object lock = new Object();
    private FileInputStream inputStream;

    LocalFileReader(AdCacheStore fileOpener, CacheEntry dataSource) {
        this.fileOpener = fileOpener;
        this.dataSource = dataSource;
    }

    /**
     * Reads [start, end) into one buffer. Every failure reaches errorCallback and is also
     * returned. last is forwarded as isComplete.
     */
    private FetchResult readFromFile(int start, int end, ByteChunkCallback callback,
                                     ErrorCallback errorCallback, boolean last) {
        final FileInputStream stream;
        final int length;
        synchronized (lock) {
            // The stream is opened lazily and reused; an open failure goes to errorCallback and is
            // also returned.
            if (inputStream == null) {
                final Result<FileInputStream> opened = fileOpener.openInputStream(dataSource);
                if (!opened.success) {
                    errorCallback.onError(opened.error);
                    return FetchResult.error(opened.error);
                }
                inputStream = opened.value;
            }

            // The reference is copied under the lock and the read runs outside it, so concurrent
            // reads do not wait on each other.
            stream = inputStream;
            length = end - start;
        }

        try {
            final ByteBuffer bb = ByteBuffer.allocate(length);

            // Reads at absolute offsets and leaves the shared channel's position alone, so reads
            // of other threads cannot move it in between.
            FileChannel channel = stream.getChannel();
            int readBytes;
            int lastReadBytes;
            // A channel read may return fewer bytes than asked, so reading repeats at the next
            // offset until the buffer is full or end of stream.
            for (readBytes = 0; readBytes < length; readBytes += lastReadBytes) {
                lastReadBytes = channel.read(bb, start + readBytes);

                // Reached the end of stream.
                if (lastReadBytes < 0) break;
            }

            // Hitting end of stream early is treated as a storage error and the partial data is
            // dropped.
            if (readBytes < length) {
                // Failed to read the whole block.
                errorCallback.onError(MediaErrorType.STORAGE_ERROR);
                return FetchResult.error(MediaErrorType.STORAGE_ERROR);
            } else {
                // The chunk's spanIndex argument receives the length, and requestStartBytePosition
                // receives start.
                callback.onChunk(bb.array(), bb.arrayOffset(), length, start, last);
                return FetchResult.ok();
            }
        } catch (IOException e) {
            errorCallback.onError(MediaErrorType.STORAGE_ERROR);
            return FetchResult.error(MediaErrorType.STORAGE_ERROR);
        }
    }

    public final FetchResult readRange(int start, int end, ByteChunkCallback callback,
                                       ErrorCallback errorCallback) {
        // Reads only what is available: with start 100, end 500 and 300 bytes ready, bytes 100 to
        // 300 are read with isComplete false, while 500 ready gives isComplete true.
        int size = this.dataSource.awaitRange(start, end, callback, errorCallback);

        if (start < size) {
            return readFromFile(start, size, callback, errorCallback, size >= end);
        } else {
            return FetchResult.ok();
        }
    }

    public final FetchResult readAll(ByteChunkCallback callback, ErrorCallback errorCallback) {
        int totalSize = this.dataSource.awaitTotal(callback, errorCallback);

        // A total of zero or less succeeds without calling the chunk callback.
        if (totalSize > 0) {
            return readFromFile(0, totalSize, callback, errorCallback, true);
        } else {
            return FetchResult.ok();
        }
    }

    public final void prefetch(int length, final ReadCallback callback) {
        // Only the completion flag of the callback is used: isComplete maps to onSuccess, anything
        // else to onFailure.
        int size = this.dataSource.awaitRange(
                0,
                length,
                new ByteChunkCallback() {
                    @Override
                    public void onChunk(byte[] data, int index, int spanIndex, int requestStartBytePosition, boolean isComplete) {
                        if (isComplete) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(MediaErrorType error) {
                        // Errors are ignored in prefetch.
                    }
                });

        // When the wait already reports at least length bytes, success is signalled directly, e.g.
        // length 4096 with size 8192.
        if (size >= length) {
            callback.onSuccess();
        }
    }

    public final void close() {
        synchronized (lock) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Closing errors are ignored.
                }
                // Clearing the field lets a later read reopen the file.
                inputStream = null;
            }
        }
    }
}
