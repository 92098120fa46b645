/*
 * Forwards to a ByteChunkCallback only the part of each chunk that lies within the file range from
 * rangeStart up to rangeEnd (exclusive), and passes errors to an ErrorCallback.
 */
package com.elvovia.ad;

final class RangedDataSink implements DataSink {
    private final int rangeStart;
    private final int rangeEnd;
    private final ByteChunkCallback target;
    private final ErrorCallback errorCallback;

    RangedDataSink(
            final int rangeStart, final int rangeEnd,
            ByteChunkCallback checker, ErrorCallback errorCallback) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.target = checker;
        this.errorCallback = errorCallback;
    }

    @Override
    public final void onError(MediaErrorType e) {
        this.errorCallback.onError(e);
    }

    @Override
    public final void write(byte[] content, int wroteSize, int fileOffset, boolean last) {
        int contentOffset = 0;
        int currentSize = wroteSize;
        if (fileOffset + wroteSize < this.rangeStart) {
            // 範囲外
            return;
        } else if (this.rangeEnd <= fileOffset) {
            // 範囲外
            return;
        } else if (fileOffset < this.rangeStart) {
            // Clips the front. For a range of 100 to 200, a chunk at offset 60 with size 80
            // becomes content offset 40, size 40, file offset 100.
            contentOffset += this.rangeStart - fileOffset;
            currentSize -= this.rangeStart - fileOffset;
            fileOffset = this.rangeStart;
        }

        if (this.rangeEnd <= fileOffset + currentSize) {
            // Clips the back and forces last. A chunk at offset 150 with size 80 is cut to 50
            // bytes ending at 200.
            currentSize -= (fileOffset + currentSize - this.rangeEnd);
            last = true;
        }

        this.target.onChunk(content, contentOffset, currentSize, fileOffset, last);
    }

    @Override
    public final boolean isComplete(int currentFileOffset) {
        // Complete once the offset reaches rangeEnd, for example offset 200 for a range ending at
        // 200.
        return this.rangeEnd <= currentFileOffset;
    }
}
