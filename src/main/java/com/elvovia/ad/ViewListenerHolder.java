package com.elvovia.ad;

import android.support.annotation.NonNull;

/**
 * a holder of tentative view and listener to it
 */

final class ViewListenerHolder {
    ViewListenerHolder(@NonNull ImageAdView view) {
        this.view = view;
    }

    /**
     * Setting the same listener again does nothing. Otherwise the view is detached and handed
     * over, all under the lock.
     */
    final void setListener(@NonNull ViewAttachListener listener) {
        synchronized (this.lock) {
            if (this.listener == listener) {
                return;
            }
            this.listener = listener;

            ViewUtils.removeFromParent(view);
            listener.onViewAttached(view);
        }
    }

    // ImageAdView which might be attached to listener
    private final ImageAdView view;
    // tentative listener
    private ViewAttachListener listener;
    // lock for concurrent access
    private final Object lock = new Object();
}
