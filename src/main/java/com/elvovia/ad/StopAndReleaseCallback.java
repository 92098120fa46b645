/*
 * Stops and releases the decoder if it is still present, then tells stopCallback whether this call
 * did so: true only when a codec was released here, false when it was already gone.
 */
package com.elvovia.ad;

final class StopAndReleaseCallback implements Consumer<FrameQueue> {
    private final DrainOutputTask drainOutputTask;

    StopAndReleaseCallback(DrainOutputTask drainOutputTask) {
        this.drainOutputTask = drainOutputTask;
    }

    @Override
    public final void accept(FrameQueue fq) {
        // codec might have been released.
        boolean stopped = false;
        if (fq.codec != null) {
            stopped = true;
            fq.codec.stop();
            fq.codec.release();
            fq.codec = null;
        }
        drainOutputTask.stopCallback.onResult(stopped);
    }
}
