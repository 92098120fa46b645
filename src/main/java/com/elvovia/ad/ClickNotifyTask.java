/*
 * Notifies the given listener of a click, skipping a null one, then passes null to the AdManager
 * singleton's enqueue.
 */
package com.elvovia.ad;

final class ClickNotifyTask extends SafeTask {

    final PlaybackController playback;
    final AdListenerDispatcher listener;

    ClickNotifyTask(PlaybackController playback, AdListenerDispatcher adListener) {
        this.playback = playback;
        this.listener = adListener;
    }

    @Override final void execute() {
        // fire the listener
        if (listener != null) {
            listener.notifyClick();
        }

        AdManager.getInstance().enqueue(null);
    }
}
