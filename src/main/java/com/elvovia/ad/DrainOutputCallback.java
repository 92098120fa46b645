/*
 * Drain half of the catch-up loop after a flush: takes one decoded frame without waiting and
 * discards it unrendered. Once the frame time reaches the flush target, startPositionMs is set
 * there and onFlushed runs; otherwise the retry task is queued to feed more input. Example: with a
 * target of 3000 ms, a frame at 2,966,000 µs gives 2966 and the loop continues, while one at
 * 3,000,000 µs ends it.
 */
package com.elvovia.ad;

import android.media.MediaCodec;

final class DrainOutputCallback implements Consumer<FrameQueue> {
    private final AfterFlushFeedTask afterFlushTask;

    private final Consumer<FrameQueue> retryTask;

    DrainOutputCallback(AfterFlushFeedTask afterFlushcallback, Consumer<FrameQueue> retrycallback) {
        afterFlushTask = afterFlushcallback;
        retryTask = retrycallback;
    }

    @Override
    public final void accept(FrameQueue fq) {
        if (fq.codec == null) {
            // aborted. finish.
            return;
        }
        // not aborted
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = fq.codec.dequeueOutputBuffer(info, 0);
        if (index >= 0) {
            fq.codec.releaseOutputBuffer(index, false);
            // update current position when going foward.
            fq.currentPositionMs = info.presentationTimeUs / 1000;
            fq.lastQueuedUs = info.presentationTimeUs;
            if (fq.currentPositionMs >= afterFlushTask.flushTask.targetPositionMs) {
                // flushの期待位置に達したので終わり
                fq.startPositionMs = fq.currentPositionMs;
                afterFlushTask.flushTask.onFlushed.run();
                return;
            }
        }

        // retry on the decoder thread.
        afterFlushTask.flushTask.owner.addListener(retryTask);
    }
}
