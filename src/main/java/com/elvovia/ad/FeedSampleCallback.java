/*
 * Routes the results of one sample read back onto the decoder thread for normal playback: data
 * becomes a QueueSampleCallback and end of stream becomes an EndOfStreamMarker. The fields pin the
 * generation and the input buffer slot taken by FeedInputTask; the queued task checks the
 * generation and fills that slot.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

final class FeedSampleCallback implements SampleCallback {
    final FeedInputTask feedInputTask;
    final int generation;
    /**
     * inputBuffer and inputIndex name the same slot returned by dequeueInputBuffer, so the bytes
     * written and the index queued match.
     */
    final ByteBuffer inputBuffer;
    final int inputIndex;
    // 次のfeedSample()を呼び出すlistener.
    final Consumer<FrameQueue> retryTask;

    FeedSampleCallback(FeedInputTask feedInputTask, int generation, ByteBuffer inputBuffer, int inputIndex, Consumer<FrameQueue> retrycallback) {
        this.feedInputTask = feedInputTask;
        this.generation = generation;
        this.inputBuffer = inputBuffer;
        this.inputIndex = inputIndex;
        retryTask = retrycallback;
    }

    @Override
    public final void onData(@NonNull byte[] buf, int offset, int size, long presentationTimeUs, int sampleFlags) {
        feedInputTask.owner.addListener(
                new QueueSampleCallback(this, buf, offset, size, presentationTimeUs, sampleFlags));
    }

    @Override
    public final void onEndOfStream() {
        // queue end-of-stream marker.
        feedInputTask.owner.addListener(new EndOfStreamMarker(this));
    }
}
