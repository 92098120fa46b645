/*
 * Loads a cache entry as the extractor's current source, releasing any previous one first. The new
 * source reads to its end, then PrepareCallback queues TrackFormatNotifier, which reports to
 * listener.
 */
package com.elvovia.ad;

final class SourceInitializer implements Consumer<SourceRef> {

    final MediaCodecExtractor extractor;
    final CacheEntry entry;
    final MediaCodecExtractor.TrackFormatCallback listener ;

    @Override public final void accept(SourceRef sourceRef) {

        // nothing to load without an entry
        if (this.entry == null) {
            // A null entry leaves any existing source in place.
            return ;
        }

        if (sourceRef.source != null) {
            sourceRef.source.release();
        }

        sourceRef.source = new Mp4MediaSource(new LocalFileReader(extractor.dataSource, this.entry));
        sourceRef.source.readUntilEnd(new PrepareCallback(this), extractor.errorCallback);
    }

    SourceInitializer(MediaCodecExtractor extractor, CacheEntry entry, MediaCodecExtractor.TrackFormatCallback listener) {
        this.extractor = extractor ;
        this.entry = entry ;
        this.listener = listener ;
    }
}
