package com.elvovia.ad;

import android.media.MediaFormat;

final class TrackFormatNotifier implements Consumer<AdRef> {

    final PrepareCallback parent;

    /**
     * Reports to the listener of the SourceInitializer that started the load. Nothing is sent if
     * the source was released in the meantime.
     */
    @Override public final void accept(AdRef adRef) {

        // report the duration and formats of the loaded source
        if(adRef.source != null){

            int durationMs = adRef.source.getDurationMs();
            MediaFormat format = adRef.source.getFormat();
            MediaFormat secondaryMediaFormat = adRef.source.getSecondaryFormat();

            parent.initializer.listener.onTrackFormat(durationMs, format, secondaryMediaFormat);

        }

    }

    TrackFormatNotifier(PrepareCallback parent) {
        this.parent = parent;
    }

}
