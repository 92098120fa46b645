/*
 * Receives byte chunks tagged with a file offset, reports errors and answers completion.
 */
package com.elvovia.ad;

interface DataSink {
    void write(byte[] content, int length, int fileOffset, boolean last);
    void onError(MediaErrorType e);
    boolean isComplete(int currentFileOffset);
}
