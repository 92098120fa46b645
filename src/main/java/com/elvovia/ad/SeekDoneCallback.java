/*
 * Completes a seek by re-preparing the source and then running onSeekComplete; if the source has
 * been cleared, neither happens.
 */
package com.elvovia.ad;

final class SeekDoneCallback implements Consumer<SourceRef> {

    final SeekCallback seekCallback;

    @Override public final void accept(SourceRef sourceRef) {

        if (sourceRef.source != null) {
            sourceRef.source.prepare();
            seekCallback.onSeekComplete.run();
        }

    }

    SeekDoneCallback(SeekCallback callback) {
        this.seekCallback = callback ;
    }

}
