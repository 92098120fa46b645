/*
 * Queues one sample into the decoder during normal playback, then schedules the next feed step.
 * The sample is converted to start-code form in the buffer reserved by FeedInputTask and queued
 * with its time and flags. When the codec has been released or a flush changed the generation, the
 * sample is dropped and the feed loop ends through onDone.
 */
package com.elvovia.ad;

final class QueueSampleCallback implements Consumer<FrameQueue> {

    private final FeedSampleCallback feedSampleCallback;
    private final byte[] buf;
    private final int offset;
    private final int size;
    private final long presentationTimeUs;
    private final int sampleFlags;

    QueueSampleCallback(FeedSampleCallback feedSampleCallback, byte[] buf, int offset, int size, long presentationTimeUs, int sampleFlags) {
        this.feedSampleCallback = feedSampleCallback;
        this.buf = buf;
        this.offset = offset;
        this.size = size;
        this.presentationTimeUs = presentationTimeUs;
        this.sampleFlags = sampleFlags;
    }

    @Override
    public void accept(FrameQueue fq) {
        // decoder thread
        if (fq.codec != null && fq.generation == feedSampleCallback.generation) {
            int bytes_written = MediaCodecVideoThread.convertToAnnexB(feedSampleCallback.inputBuffer, buf, offset, size);

            fq.codec.queueInputBuffer(feedSampleCallback.inputIndex, 0, bytes_written,
                    presentationTimeUs, sampleFlags);

            // bufferedTimeUs feeds the range check that runs before DrainOutputTask sends a tick.
            fq.bufferedTimeUs = presentationTimeUs;

            feedSampleCallback.feedInputTask.owner.addListener(feedSampleCallback.retryTask);
        } else {
            feedSampleCallback.feedInputTask.onDone.run();
        }
    }
}
