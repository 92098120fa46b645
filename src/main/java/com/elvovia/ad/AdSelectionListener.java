/*
 * Turns a loaded ad manifest into a playable slot for a RewardAdLauncher. When no ad unit matches
 * the launcher's slot ID it reports ASSERTION_ERROR; otherwise it wraps the manifest in an AdSlot
 * with zero sizes and margins. Load errors pass straight to reportError with code 0 and no
 * message.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

final class AdSelectionListener implements ResourceListener {
    private final RewardAdLauncher launcher;

    AdSelectionListener(RewardAdLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onLoaded(@NonNull AdManifestState config) {
        AdResponse.Element adUnit = AdUtil.findAdUnit(config, launcher.adSession.slotId);
        if (adUnit == null) {
            launcher.adSession.reportError(
                    MediaErrorType.ASSERTION_ERROR, 0,
                    RewardAdLauncher.TAG + ": selectToShow(" + RewardAdLauncher.FORMAT + ", " + launcher.adSession.slotId + ") chose ad" + config + ", but config is corrupted.");
            return;
        }

        AdSlot adData = new AdSlot(launcher.adCache, config, RewardAdLauncher.FORMAT, new AdSlot.Size(0, 0),
                new AdSlot.Margins(0, 0, 0, 0), new AdSlot.Size(0, 0), new AdSlot.Margins(0, 0, 0, 0));
        // Passes true here, whereas RewardAdLauncher.tryShow passes false for the same kind of
        // AdSlot.
        launcher.adSession.onAdLoaded(adData, true);
    }

    @Override
    public final void onError(MediaErrorType error) {
        launcher.adSession.reportError(error, 0, null);
    }
}
