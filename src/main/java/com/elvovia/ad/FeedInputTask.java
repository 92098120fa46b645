/*
 * One feed step for normal playback. With no codec or no free input buffer it finishes through
 * onDone; otherwise frameSource reads the next sample into the free buffer. This task is passed as
 * the retry, so each queued sample schedules another step until buffers run out, the stream ends
 * or a flush changes the generation.
 */
package com.elvovia.ad;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

final class FeedInputTask implements Consumer<FrameQueue> {
    final Runnable onDone;
    final MediaCodecVideoThread owner;

    FeedInputTask(MediaCodecVideoThread owner, Runnable onDone) {
        this.owner = owner;
        this.onDone = onDone;
    }

    @Override
    public final void accept(FrameQueue fq) {
        if (fq.codec == null) {
            onDone.run();
            return;
        }
        int currentInputBufferIndex = fq.codec.dequeueInputBuffer(0);
        int snapshotGeneration = fq.generation;

        if (currentInputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            onDone.run();
            return;
        }

        ByteBuffer inputBuffer = fq.codec.getInputBuffers()[currentInputBufferIndex];

        owner.frameSource.readSamples(new FeedSampleCallback(
                this, snapshotGeneration, inputBuffer, currentInputBufferIndex, this));
    }
}
