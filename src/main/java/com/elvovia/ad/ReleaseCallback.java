/*
 * Releases the current source and clears the shared reference so later tasks see none; onRelease
 * runs whether or not a source was loaded.
 */
package com.elvovia.ad;

final class ReleaseCallback implements Consumer<SourceRef> {

    final Runnable onRelease;
    final MediaCodecExtractor extractor;

    @Override public final void accept(SourceRef sourceRef) {

        if (sourceRef.source != null) {
            sourceRef.source.release();
            sourceRef.source = null;
        }

        onRelease.run();
    }

    ReleaseCallback(MediaCodecExtractor extractor, Runnable onRelease) {
        this.extractor = extractor ;
        this.onRelease = onRelease;
    }

}
