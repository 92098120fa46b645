/*
 * Result carrying no value: ok() has no error, and error(type) marks a failure with the given
 * media error type.
 */
package com.elvovia.ad;

final class FetchResult extends Result<Void> {

    private FetchResult(boolean success, MediaErrorType error) {
        super(success, error, null);
    }

    static FetchResult ok() {
        return new FetchResult(true, null);
    }

    static FetchResult error(MediaErrorType error) {
        return new FetchResult(false, error);
    }
}
