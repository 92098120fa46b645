/*
 * Queued task asking the current source for its next sample asynchronously, sending failures to
 * the extractor's error callback; it does nothing when no source is loaded.
 */
package com.elvovia.ad;

final class ReadSamplesCallback implements Consumer<SourceRef> {

    final MediaCodecExtractor extractor ;
    final SampleCallback callback ;

    @Override public final void accept(SourceRef sourceRef) {
        if (sourceRef.source != null) {
            sourceRef.source.readSampleAsync(this.callback, this.extractor.errorCallback);
        }
    }

    ReadSamplesCallback(MediaCodecExtractor extractor, SampleCallback callback) {
        this.extractor = extractor ;
        this.callback = callback ;
    }

}
