/*
 * Runs one step of the catch-up loop after a decoder flush. With no codec the flush ends at once.
 * Otherwise a free input buffer, if there is one, is filled with the next sample from frameSource;
 * if not, output is drained directly. DrainOutputCallback gets this task as its retry, so feed and
 * drain alternate until the target is reached or the stream ends.
 */
package com.elvovia.ad;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

final class AfterFlushFeedTask implements Consumer<FrameQueue> {
    final FlushTask flushTask;

    AfterFlushFeedTask(FlushTask flushTask) {
        this.flushTask = flushTask;
    }

    @Override
    public void accept(FrameQueue fq) {
        if (fq.codec == null) {
            flushTask.onFlushed.run();
            return;
        }

        Consumer<FrameQueue> drainCallback = new DrainOutputCallback(this, this);

        int currentInputBufferIndex = fq.codec.dequeueInputBuffer(0);
        // Generation is captured now so that the queued sample is dropped if another flush bumps
        // it before the sample arrives.
        int snapshotGeneration = fq.generation;

        if (currentInputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            ByteBuffer inputBuffer = fq.codec.getInputBuffers()[currentInputBufferIndex];
            flushTask.owner.frameSource.readSamples(
                    new FeedInputSampleCallback(
                            this, snapshotGeneration, inputBuffer,
                            currentInputBufferIndex, drainCallback));
        } else {
            drainCallback.accept(fq);
        }
    }
}
