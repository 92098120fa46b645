/*
 * Opens the full-screen ad on the main thread: it unpauses the player, seeds the last known screen
 * size so the periodic loop refreshes layers only on real changes, shows the dialog and then
 * stretches its window.
 */
package com.elvovia.ad;

import android.view.WindowManager;

final class FullScreenAdShowTask extends SafeTask {
    final FullScreenAd fullScreenAd;
    FullScreenAdShowTask(FullScreenAd fullScreenAd) {
        this.fullScreenAd = fullScreenAd;
    }
    @Override
    final void execute() {

        // The player is unpaused as the dialog appears.
        this.fullScreenAd.videoPlayer.setPaused(false);

        this.fullScreenAd.lastWidth = this.fullScreenAd.screenInfo.getWidth();
        this.fullScreenAd.lastHeight = this.fullScreenAd.screenInfo.getHeight();

        this.fullScreenAd.dialog.show();
        // Dialog をウィンドウいっぱいに広げる。
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copying the current attributes keeps the theme's settings and changes only the width and
        // height.
        params.copyFrom(this.fullScreenAd.dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.fullScreenAd.dialog.getWindow().setAttributes(params);

    }
}
