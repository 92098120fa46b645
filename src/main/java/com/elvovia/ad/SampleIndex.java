package com.elvovia.ad;

/**
 * SampleExtractor.getSampleIndex may return null instead of an instance, so callers check first.
 */
interface SampleIndex {

    // sample times (µs) of the given track
    long[] getSampleTimes(int sampleNumber) ;

}
