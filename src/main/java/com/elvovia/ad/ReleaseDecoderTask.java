/*
 * Stops and releases the decoder if one exists and clears the reference, so later tasks see no
 * codec and finish early; onReleased runs in either case.
 */
package com.elvovia.ad;

final class ReleaseDecoderTask implements Consumer<FrameQueue> {
    private final MediaCodecVideoThread owner;
    private final Runnable onReleased;

    ReleaseDecoderTask(MediaCodecVideoThread owner, Runnable onReleased) {
        this.owner = owner;
        this.onReleased = onReleased;
    }

    @Override
    public void accept(FrameQueue fq) {
        // release decoder.
        if (fq.codec != null) {
            fq.codec.stop();
            fq.codec.release();
            fq.codec = null;
        }

        onReleased.run();
    }
}
