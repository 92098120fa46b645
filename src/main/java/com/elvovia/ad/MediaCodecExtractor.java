package com.elvovia.ad;

import android.media.MediaFormat;

/**
 * Runs SourceRef consumers on its own handler queue. The shared SourceRef holds the current source, or
 * null when none is loaded, so every task checks it.
 */
class MediaCodecExtractor extends HandlerQueue<SourceRef> {

    final AdCacheStore dataSource;
    final static String TAG = "com.elvovia.ad.df";

    interface TrackFormatCallback {
        void onTrackFormat(int durationMs, MediaFormat format, MediaFormat secondaryFormat);
    }

    interface ExtractorTask {
        void execute(Consumer<SourceRef> task);
    }

    final ErrorCallback errorCallback ;

    MediaCodecExtractor(Thread.UncaughtExceptionHandler uncaughtExceptionHandler, AdCacheStore dataSource, ErrorCallback errorCallback) {
        super("com.elvovia.ad.MediaCodecExtractor", new SourceRef(), uncaughtExceptionHandler);
        this.dataSource = dataSource;
        this.errorCallback = errorCallback ;
    }

    /**
     * Queues one sample read, which does nothing if no source is loaded when it runs.
     */
    final void readSamples(final SampleCallback callback) {
        addListener(new Consumer<SourceRef>() {
            @Override public final void accept(SourceRef ar) {
                if (ar.source != null) {
                    ar.source.readSample(callback, errorCallback);
                }
            }
        });
    }

}
