package com.elvovia.ad;

/**
 * SampleExtractor.getSampleIndex may return null instead of an instance, so callers check first.
 */
interface SampleIndex {

    // offsets for the given sample number
    long[] getSampleOffsets(int sampleNumber) ;

}
