/*
 * Callback receiving a progress count as current out of total.
 */
package com.elvovia.ad;

interface ProgressListener {
    void onProgress(int current, int total);
}
