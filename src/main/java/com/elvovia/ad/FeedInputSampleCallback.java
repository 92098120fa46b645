/*
 * Receives samples for the catch-up loop after a flush. Each sample goes back to the decoder
 * thread as a QueueInputCallback that carries this callback's generation, input buffer and index.
 * End of stream finishes the flush at once without draining.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

final class FeedInputSampleCallback implements SampleCallback {
    private final AfterFlushFeedTask afterFlushTask;
    /**
     * Generation read when the input buffer was taken; a flush in between makes the queued sample
     * be dropped.
     */
    final int generation;
    final ByteBuffer inputBuffer;
    final int inputIndex;
    final Consumer<FrameQueue> drainCallback;

    FeedInputSampleCallback(AfterFlushFeedTask afterFlushTask, int generation, ByteBuffer inputBuffer, int inputIndex, Consumer<FrameQueue> drainCallback) {
        this.afterFlushTask = afterFlushTask;
        this.generation = generation;
        this.inputBuffer = inputBuffer;
        this.inputIndex = inputIndex;
        this.drainCallback = drainCallback;
    }

    @Override
    public final void onData(@NonNull byte[] buf, int offset, int size, long presentationTimeUs, int sampleFlags) {
        afterFlushTask.flushTask.owner.addListener(
                new QueueInputCallback(this, buf, offset, size, presentationTimeUs, sampleFlags));
    }

    @Override
    public final void onEndOfStream() {
        // feed終了
        afterFlushTask.flushTask.onFlushed.run();
    }
}
