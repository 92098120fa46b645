package com.elvovia.ad;

final class SeekDoneCallback implements Consumer<AdRef> {

    final SeekCallback seekCallback;

    @Override public final void accept(AdRef adRef) {

        if (adRef.source != null) {
            // Prepares the source at its new position before signalling completion.
            adRef.source.prepare();
            seekCallback.onSeekComplete.run();
        }

    }

    SeekDoneCallback(SeekCallback callback) {
        this.seekCallback = callback ;
    }

}
