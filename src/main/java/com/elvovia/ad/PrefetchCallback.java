package com.elvovia.ad;

final class PrefetchCallback implements Consumer<SourceRef> {

    final MediaCodecExtractor extractor ;

    final ReadCallback readCallback ;
    final long positionUs ;

    /**
     * Waits for the file's bytes up to positionUs. readCallback is not passed on when no source is loaded.
     */
    @Override  public final void accept(SourceRef sourceRef) {
        if (sourceRef.source != null) {
            sourceRef.source.prefetchUntil(positionUs, readCallback);
        }
    }

    PrefetchCallback(MediaCodecExtractor extractor, ReadCallback readCallback, long positionUs) {
        this.extractor = extractor ;
        this.readCallback = readCallback ;
        this.positionUs = positionUs ;
    }
}
