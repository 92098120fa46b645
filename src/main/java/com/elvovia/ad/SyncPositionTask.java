/*
 * Makes the last rendered position the new start, so DrainOutputTask's render window counts from
 * there, then runs onSynced.
 */
package com.elvovia.ad;

final class SyncPositionTask implements Consumer<FrameQueue> {
    private final MediaCodecVideoThread owner;
    private final Runnable onSynced;

    SyncPositionTask(MediaCodecVideoThread owner, Runnable onSynced) {
        this.owner = owner;
        this.onSynced = onSynced;
    }

    @Override
    public final void accept(FrameQueue fq) {
        fq.startPositionMs = fq.currentPositionMs;
        onSynced.run();
    }
}
