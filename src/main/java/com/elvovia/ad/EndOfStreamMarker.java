/*
 * On the decoder thread, sets endOfStream so DrainOutputTask can stop once pending frames run out,
 * then ends the feed loop through onDone.
 */
package com.elvovia.ad;

final class EndOfStreamMarker implements Consumer<FrameQueue> {
    private final FeedSampleCallback feedSampleCallback;

    EndOfStreamMarker(FeedSampleCallback feedSampleCallback) {
        this.feedSampleCallback = feedSampleCallback;
    }

    @Override
    public final void accept(FrameQueue fq) {
        fq.endOfStream = true;
        feedSampleCallback.feedInputTask.onDone.run();
    }
}
