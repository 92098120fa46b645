/*
 * Passes each chunk whole to a ByteChunkCallback and each error to an ErrorCallback, with no range
 * clipping.
 */
package com.elvovia.ad;

final class DirectDataSink implements DataSink {
    private final ByteChunkCallback target;
    private final ErrorCallback errorCallback;

    DirectDataSink(ByteChunkCallback reader, ErrorCallback callback) {
        this.target = reader;
        this.errorCallback = callback;
    }

    @Override
    public final void onError(MediaErrorType e) {
        this.errorCallback.onError(e);
    }

    @Override
    public final void write(byte[] content, int contentLength, int writeFrom, boolean last) {
        // Always passes true as the last flag, whatever the caller gave, and starts at content
        // offset 0.
        this.target.onChunk(content, 0, contentLength, writeFrom, true);
    }

    @Override
    public final boolean isComplete(int availableSize) {
        // Complete as soon as any byte is available, for example at offset 1.
        return availableSize > 0;
    }
}
