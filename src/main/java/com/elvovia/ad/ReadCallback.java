/*
 * Signals the outcome of a wait for data: success when enough bytes are ready, failure otherwise.
 */
package com.elvovia.ad;

interface ReadCallback {
    void onSuccess();
    void onFailure();
}
