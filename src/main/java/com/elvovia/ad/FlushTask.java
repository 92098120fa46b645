package com.elvovia.ad;

final class FlushTask implements Consumer<FrameQueue> {
    final MediaCodecVideoThread owner;
    final Runnable onFlushed;
    // position (ms) that decoding must reach after the flush.
    final int targetPositionMs;

    FlushTask(MediaCodecVideoThread owner, Runnable onFlushed, int targetPositionMs) {
        this.owner = owner;
        this.onFlushed = onFlushed;
        this.targetPositionMs = targetPositionMs;
    }

    @Override
    public void accept(FrameQueue queue) {
        // Incrementing generation makes sample callbacks captured before the flush drop their
        // data. Held output indices are cleared because a flush invalidates them. With no codec,
        // the flush completes immediately.
        if (queue.codec != null) {
            queue.codec.flush();
            ++queue.generation;
            queue.pendingBuffers.clear();
            owner.addListener(new AfterFlushFeedTask(this));
        } else {
            onFlushed.run();
        }
    }
}
