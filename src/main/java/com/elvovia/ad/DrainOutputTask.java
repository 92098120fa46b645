/*
 * Performs one render step on the decoder thread, showing at most one frame per call. A ready
 * output buffer joins pendingBuffers and more input is requested. The oldest pending frame is sent
 * to the surface only once its time is before the start position plus the lookahead. At end of
 * stream the position becomes fallbackPositionMs and the decoder is stopped and released, with the
 * outcome sent to stopCallback.
 */
package com.elvovia.ad;

import android.media.MediaCodec;

final class DrainOutputTask implements Consumer<FrameQueue> {
    private final MediaCodecVideoThread owner;
    private final TimeListener timeListener;
    final MediaCodecVideoThread.StopCallback stopCallback;
    private final long lookaheadMs;
    private final int fallbackPositionMs;

    DrainOutputTask(MediaCodecVideoThread owner, long lookaheadMs, MediaCodecVideoThread.StopCallback stopCallback, int fallbackPositionMs, TimeListener timeListener) {
        this.owner = owner;
        this.lookaheadMs = lookaheadMs;
        this.stopCallback = stopCallback;
        this.fallbackPositionMs = fallbackPositionMs;
        this.timeListener = timeListener;
    }

    @Override
    public final void accept(FrameQueue fq) {
        // Example: startPositionMs 2000 plus a lookahead of 100 gives 2,100,000 µs. Frames
        // earlier than this are rendered.
        long requiredTimeUs = (fq.startPositionMs + lookaheadMs) * 1000;
        Consumer<FrameQueue> stopAndReleaseCallback = new StopAndReleaseCallback(this);
        if (fq.codec != null) {
            boolean stopAndRelease = false;

            // dequeue output frame.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // A zero timeout never blocks the decoder thread; other negative results, such as
            // try-again-later, leave the pending queue as it is.
            int index = fq.codec.dequeueOutputBuffer(info, 0);

            if (index >= 0) {
                fq.pendingBuffers.add(new FrameQueue.OutputBuffer(index, info));

                // feed more input to the decoder.
                owner.feedInput(new NoOpRunnable(this));
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // After INFO_OUTPUT_BUFFERS_CHANGED the held indices refer to the old buffer set,
                // so they are dropped instead of being released.
                fq.pendingBuffers.clear();
            }

            if (fq.endOfStream && fq.pendingBuffers.isEmpty()) {
                // all buffer displayed. stop decode.
                stopAndRelease = true;
            }
            if (!fq.pendingBuffers.isEmpty()) {
                // A frame that is not yet due stays at the head, so the frames behind it wait for
                // a later call.
                FrameQueue.OutputBuffer output_buffer = fq.pendingBuffers.peek();
                if (fq.endOfStream && output_buffer.info.size <= 0) {
                    // end of stream marker.
                    stopAndRelease = true;
                } else {
                    // has non-empty pending buffers.
                    // display if it's not too early.
                    if (output_buffer.info.presentationTimeUs < requiredTimeUs) {
                        fq.pendingBuffers.remove();
                        fq.codec.releaseOutputBuffer(output_buffer.bufferIndex, true);
                        fq.frameRendered = true;
                        fq.currentPositionMs = output_buffer.info.presentationTimeUs / 1000;
                        fq.lastQueuedUs = output_buffer.info.presentationTimeUs;
                    }
                }
            }
            if (stopAndRelease) {
                fq.currentPositionMs = fallbackPositionMs;
                stopAndReleaseCallback.accept(fq);
            }
        } else {
            // With the codec already gone the stop callback still runs, and it reports false
            // because nothing was stopped here.
            stopAndReleaseCallback.accept(fq);
        }


        // onTick fires only while the codec is alive and seekPointChecker accepts the times.
        if (fq.codec != null &&
                owner.seekPointChecker.isInRange(requiredTimeUs, fq.lastQueuedUs, fq.bufferedTimeUs)) {
            // The codec check runs after a possible release above, so the step that stops decoding
            // sends no tick.
            timeListener.onTick(fq.lastQueuedUs);
        }
    }
}
