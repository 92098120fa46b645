/*
 * Callback told when an ad manifest's resources load or fail.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

interface ResourceListener {
    void onLoaded(@NonNull final AdManifestState ad);

    void onError(MediaErrorType error);
}
