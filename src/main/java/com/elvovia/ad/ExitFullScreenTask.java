package com.elvovia.ad;

/**
 * After full screen closes, hands the player back to the inline session, which lays it out in
 * its own view again. The player keeps its position; time is where full screen was left.
 */
final class ExitFullScreenTask extends SafeTask {
    private final PlaybackController controller;
    private final ImageAdView player;
    final int time;

    ExitFullScreenTask(PlaybackController controller, ImageAdView player, int time) {
        this.controller = controller;
        this.player = player;
        this.time = time;
    }

    @Override
    final void execute() {
        controller.bindPlayer(player);
    }
}
