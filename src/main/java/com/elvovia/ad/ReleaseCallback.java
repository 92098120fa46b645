package com.elvovia.ad;

final class ReleaseCallback implements Consumer<AdRef> {

    final Runnable onRelease;
    final MediaCodecExtractor extractor;

    @Override public final void accept(AdRef adRef) {

        if (adRef.source != null) {
            adRef.source.release();
            adRef.source = null;
        }

        // onRelease runs even when no source was loaded, so callers always get their signal.
        onRelease.run();
    }

    ReleaseCallback(MediaCodecExtractor extractor, Runnable onRelease) {
        this.extractor = extractor ;
        this.onRelease = onRelease;
    }

}
