/*
 * Receiver for demuxed media samples and the end of the stream.
 */
package com.elvovia.ad;

public interface SampleCallback {
    void onData(byte[] data, int offset, int length, long presentationTimeUs, int flags);

    void onEndOfStream();
}
