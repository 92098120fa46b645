package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.PriorityQueue;

/**
 * Output frame queue containing undrained mediacodec frames,
 * to be consumed animation callback.
 */
@TargetApi(16)
final class FrameQueue {
    /**
     * Ordered by presentation time, so the head is the earliest undrained frame whatever order the
     * codec produced them in.
     */
    final PriorityQueue<OutputBuffer> pendingBuffers = new PriorityQueue<OutputBuffer>();
    boolean endOfStream;
    long bufferedTimeUs = 0;
    /**
     * Time of currently drained frame.
     */
    long currentPositionMs;
    @Nullable
    MediaCodec codec;
    int generation = 0;
    boolean frameRendered = false;
    long lastQueuedUs = 0;

    /**
     * Time of seek point or the beginning of file, whichever comes later.
     */
    long startPositionMs;

    /**
     * Pairs a codec output buffer index with its BufferInfo, so the index can later be released
     * back to the codec.
     */
    static final class OutputBuffer implements Comparable {
        final int bufferIndex;
        final MediaCodec.BufferInfo info;

        @Override
        public final int compareTo(@NonNull Object o) {
            OutputBuffer other = (OutputBuffer) o;
            return (int) (this.info.presentationTimeUs - other.info.presentationTimeUs);
        }

        OutputBuffer(int bufferIndex, MediaCodec.BufferInfo info) {
            this.bufferIndex = bufferIndex;
            this.info = info;
        }
    }
}
