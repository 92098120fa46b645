/*
 * Binds the view as the controller's player and starts it, then posts onUpdate with the given
 * position to the main-thread handler.
 */
package com.elvovia.ad;

final class PlayerBindTask extends SafeTask {

    PlayerBindTask(PlaybackController playback, ImageAdView imageAdView,
            int position) {
        this.playback = playback;
        this.imageAdView = imageAdView;
        this.position = position;
    }

    @Override
    final void execute() {
        playback.bindPlayer(imageAdView);
        // With no ad loaded, bindPlayer does nothing and onUpdate reports an assertion error.
        playback.handler.post(new SafeTask() {
            @Override final void execute() {
                playback.onUpdate(position);
            }
        });
    }

    final PlaybackController playback;
    final ImageAdView imageAdView;
    final int position;
}
