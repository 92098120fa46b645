/*
 * Callback receiving a request's result for one cache entry, with its error.
 */
package com.elvovia.ad;

interface TaskListener {
    void onResult(AdManifestState req, CacheEntry e, MediaErrorType error);
}
