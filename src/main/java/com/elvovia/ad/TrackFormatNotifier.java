/*
 * Runs on the extractor's queue once a load completes and reaches the listener through
 * PrepareCallback back to its SourceInitializer; when the source was released in between, the
 * listener is never called.
 */
package com.elvovia.ad;

import android.media.MediaFormat;

final class TrackFormatNotifier implements Consumer<SourceRef> {

    final PrepareCallback parent;

    @Override public final void accept(SourceRef sourceRef) {

        // report the duration and formats of the loaded source
        if(sourceRef.source != null){

            int durationMs = sourceRef.source.getDurationMs();
            MediaFormat format = sourceRef.source.getFormat();
            MediaFormat secondaryMediaFormat = sourceRef.source.getSecondaryFormat();

            parent.initializer.listener.onTrackFormat(durationMs, format, secondaryMediaFormat);

        }

    }

    TrackFormatNotifier(PrepareCallback parent) {
        this.parent = parent;
    }

}
