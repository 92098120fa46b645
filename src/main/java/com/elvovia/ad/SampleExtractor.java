package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.support.annotation.Nullable;

@TargetApi(16)
interface SampleExtractor {

    void prepare() ;
    // lines the audio up with posUs (µs) instead of the next video sample
    void prepare(long posUs) ;
    /**
     * posUs is in microseconds. SeekCallback compares it exactly with getCurrentPosition.
     */
    void seekTo(long posUs);

    void readSample(SampleCallback cb, ErrorCallback errorCallback) ;
    void prefetchUntil(long positionUs, ReadCallback cb) ;
    void readSampleAsync(SampleCallback cb, ErrorCallback errorCallback) ;

    long getCurrentPosition() ;

    MediaFormat getFormat();
    MediaFormat getSecondaryFormat() ;
    int getDurationMs() ;

    // sample index of this source; may be null
    @Nullable SampleIndex getSampleIndex();

    void readUntilEnd(Runnable onEnd, ErrorCallback errorCallback);

    void release() ;

}
