/*
 * Single-method callback through which a DataSink reports a MediaErrorType.
 */
package com.elvovia.ad;

interface ErrorCallback {
    void onError(MediaErrorType status);
}
