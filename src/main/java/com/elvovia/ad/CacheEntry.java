/*
 * Tracks how many bytes of one cached file have arrived, and lets readers wait until a byte range
 * or any data is available. append grows receivedBytes and forwards each chunk to the waiting
 * sinks. awaitRange and awaitTotal either answer at once or register a sink. finish and fail end
 * the wait by flushing or erroring every registered sink and clearing the list. The private lock
 * guards the counters and the sink list, and sinks are always invoked after the lock is released.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;

final class CacheEntry {
    final String key;
    String filePath; // ファイル名
    final boolean persistent; // 永続ファイルか一時ファイルか
    boolean complete; // 完了したか
    int receivedBytes; // 受信済みの長さ

    private final Object lock = new Object();
    private final List<DataSink> pendingCallbacks = new ArrayList<DataSink>();

    CacheEntry(final String key, final boolean persistent) {
        this.key = key;
        this.persistent = persistent;
    }

    // ファイル情報を設定
    final void setFileInfo(final String filePath, final boolean complete, final int receivedBytes) {
        synchronized (lock) {
            this.filePath = filePath;
            this.complete = complete;
            this.receivedBytes = receivedBytes;
        }
    }

    // 受信データを追加し，待機中のコールバックに通知
    final void append(final byte[] chunk, final int chunkSize) {
        final List<DataSink> completed = new ArrayList<DataSink>();
        final List<DataSink> triggered = new ArrayList<DataSink>();

        final int oldReceivedBytes;
        synchronized (lock) {
            // The old count is the offset where this chunk starts, and sinks get it as the write
            // position. Example: 1000 bytes held and a 500-byte chunk give offset 1000, and
            // receivedBytes becomes 1500.
            oldReceivedBytes = receivedBytes;
            receivedBytes = receivedBytes + chunkSize;

            // ロック外で通知するため，一度配列にコピーする
            for (final DataSink x : pendingCallbacks) {
                triggered.add(x);
                // A sink whose range is now covered is removed, but it stays in triggered, so it
                // still receives this chunk as its last write.
                if (x.isComplete(receivedBytes)) {
                    completed.add(x);
                }
            }
            pendingCallbacks.removeAll(completed);
        }

        for (final DataSink x : triggered) {
            x.write(chunk, chunkSize, oldReceivedBytes, false);
        }
    }

    // 指定範囲のデータが揃っていなければコールバックを予約する
    final int awaitRange(final int offset, final int endOffset, final ByteChunkCallback onSuccess, final ErrorCallback onError) {
        synchronized (lock) {
            // The return is endOffset when the range can be read now, otherwise the bytes held.
            // Example: a complete file of 800 bytes with endOffset 1000 reports
            // STORAGE_BROKEN_FILE_ERROR inside the lock and returns 800.
            if (complete) {
                if (receivedBytes < endOffset) {
                    // 完了しているのに長さが足りないファイルはエラー
                    onError.onError(MediaErrorType.STORAGE_BROKEN_FILE_ERROR);
                    return receivedBytes;
                } else {
                    // 完了していて長さも足りている
                    return endOffset;
                }
            } else if (endOffset <= receivedBytes) {
                // 足りている
                return endOffset;
            } else {
                // 未完了で足りていないので
                // コールバックを予約する
                pendingCallbacks.add(new RangedDataSink(offset,
                        endOffset, onSuccess, onError));

                // 本関数は現在の受信済みの長さを返す
                return receivedBytes;
            }
        }
    }

    /**
     * The current count is returned whenever the file is complete or has any bytes. A
     * DirectDataSink is registered only when the file is incomplete and empty, returning 0. A
     * complete empty file also returns 0, but registers nothing.
     */
    final int awaitTotal(final ByteChunkCallback onSuccess, final ErrorCallback onError) {
        synchronized (lock) {
            if (complete) {
                return receivedBytes;
            } else if (receivedBytes > 0) {
                return receivedBytes;
            } else {
                pendingCallbacks.add(new DirectDataSink(onSuccess, onError));
                return 0;
            }
        }
    }

    // 受信完了
    final void finish() {
        final List<DataSink> pendingCallbackCopy;
        // finish carries no new bytes, so sinks get an empty chunk with the total as offset and
        // the end flag set to true.
        final byte[] dummy = new byte[0];
        synchronized (lock) {
            complete = true;
            pendingCallbackCopy = new ArrayList<DataSink>(pendingCallbacks);
            pendingCallbacks.clear();
        }

        for (final DataSink x : pendingCallbackCopy) {
            x.write(dummy, 0, receivedBytes, true);
        }
    }

    final void fail(final MediaErrorType _error) {
        final List<DataSink> callbacks;
        synchronized (lock) {
            // Resetting makes the entry read as incomplete and empty again. Because the list is
            // cleared, later appends no longer reach the sinks that just received the error.
            complete = false;
            receivedBytes = 0;
            callbacks = new ArrayList<DataSink>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        for (final DataSink callback : callbacks) {
            callback.onError(_error);
        }
    }
}
