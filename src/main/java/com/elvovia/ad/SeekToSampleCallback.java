package com.elvovia.ad;

final class SeekToSampleCallback implements Consumer<AdRef> {

    final MediaCodecExtractor extractor ;

    final ReadCallback readCallback ;
    final long sampleIndex ;

    /**
     * Seeks by sample index, not time. readCallback is not passed on when no source is loaded.
     */
    @Override  public final void accept(AdRef adRef) {
        if (adRef.ad != null) {
            adRef.ad.seekToSample(sampleIndex, readCallback);
        }
    }

    SeekToSampleCallback(MediaCodecExtractor extractor, ReadCallback readCallback, long sampleIndex) {
        this.extractor = extractor ;
        this.readCallback = readCallback ;
        this.sampleIndex = sampleIndex ;
    }
}
