/*
 * Callback told when an ad finishes loading or fails with an error.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

interface LoadListener {
    void onLoaded(@NonNull final AdInfo ad);

    void onError(MediaErrorType error);
}
