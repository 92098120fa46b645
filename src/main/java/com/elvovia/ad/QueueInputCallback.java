/*
 * Queues one sample into the decoder during the catch-up loop after a flush, then drains output.
 * It acts only while the codec exists and the generation captured with the input buffer still
 * matches; otherwise nothing else is called from here. The sample is converted to start-code form
 * in the reserved buffer and queued with its time and flags.
 */
package com.elvovia.ad;

final class QueueInputCallback implements Consumer<FrameQueue> {
    private final FeedInputSampleCallback feedCallback;
    private final byte[] buf;
    private final int offset;
    private final int size;
    private final long presentationTimeUs;
    private final int sampleFlags;

    QueueInputCallback(FeedInputSampleCallback feedCallback, byte[] buf, int offset, int size, long presentationTimeUs, int sampleFlags) {
        this.feedCallback = feedCallback;
        this.buf = buf;
        this.offset = offset;
        this.size = size;
        this.presentationTimeUs = presentationTimeUs;
        this.sampleFlags = sampleFlags;
    }

    @Override
    public final void accept(FrameQueue fq) {
        // decoder thread
        if (fq.codec != null && fq.generation == feedCallback.generation) {
            int bytes_written = MediaCodecVideoThread.convertToAnnexB(feedCallback.inputBuffer, buf, offset, size);

            fq.codec.queueInputBuffer(feedCallback.inputIndex, 0, bytes_written,
                    presentationTimeUs, sampleFlags);

            fq.bufferedTimeUs = presentationTimeUs;

            feedCallback.drainCallback.accept(fq);
        }
    }
}
