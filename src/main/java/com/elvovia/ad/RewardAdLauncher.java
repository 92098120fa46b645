/*
 * Loads and shows a rewarded video ad for one slot, using components from the shared AdManager
 * container. tryShow asks PlaybackController to begin loading and requests a manifest for the
 * slot. It checks that the manifest holds an ad unit for the slot and hands an AdSlot to the
 * controller; failures go to reportError. showIfLoaded works only once the controller is LOADED
 * with a sized ad, and then builds a player and goes full screen.
 */
package com.elvovia.ad;

import android.app.Activity;

class RewardAdLauncher {
    static final String TAG = RewardAdLauncher.class.getName();
    static final FiveAdFormat FORMAT = FiveAdFormat.VIDEO_REWARD;
    final PlaybackController adSession;
    private final AdCacheStore cacheStore;
    private final EventDispatcher dispatcher;
    final AdCache adCache;
    final AdRequester statsReporter;
    final AdRepository repository;

    private final Activity activity;

    RewardAdLauncher(Activity activity, String slotId) {
        this.activity = activity;

        // The container comes from the AdManager singleton, so every launcher shares its stores
        // and handlers.
        AdSdkContainer container = AdManager.getInstance().container;
        repository = container.adRequestHandler;
        AdRequester reporter = container.requestController;
        statsReporter = reporter;
        cacheStore = container.fileStorage;
        dispatcher = container.eventDispatcher;
        adCache = container.sessionStore;
        this.adSession = new PlaybackController(
                activity, adCache, slotId, null, repository,
                container.urlBuilder, reporter, container.resourceLoader,
                container.lastError, container.registered);
    }

    final void setCallback(AdListenerDispatcher callback) {
        adSession.setListener(callback);
    }

    final void setSoundEnabled(final boolean enabled) {
        adSession.applySound(enabled);
    }

    final void tryShow() {
        // load ad if necessary.
        if (!adSession.startLoad()) {
            return;
        }
        Result<AdManifestState> result = repository.requestAd(FORMAT, adSession.slotId);
        if (!result.success) {
            // report error.
            adSession.reportError(result.error, 0, null);
            return;
        }

        AdManifestState config = result.value;
        AdResponse.Element adUnit = AdUtil.findAdUnit(config, adSession.slotId);
        // A null manifest and a missing ad unit are both reported as ASSERTION_ERROR.
        if (config == null || adUnit == null) {
            adSession.reportError(
                    MediaErrorType.ASSERTION_ERROR, 0,
                    TAG + ": selectToShow(" + FORMAT + ", " + adSession.slotId + ") chose ad" + config + ", but config is corrupted.");
            return;
        }

        AdSlot adData = new AdSlot(adCache, config, FORMAT, new AdSlot.Size(0, 0),
                new AdSlot.Margins(0, 0, 0, 0), new AdSlot.Size(0, 0), new AdSlot.Margins(0, 0, 0, 0));
        adSession.onAdLoaded(adData, false);
    }

    final boolean showIfLoaded() {
        if (adSession.getState() != FiveAdState.LOADED) {
            return false;
        }

        // A LOADED state alone is not enough; without a sized ad nothing is shown and false is
        // returned.
        AdSlot adData = adSession.getSizedAd();
        if (adData == null) {
            return false;
        }

        ImageAdView player = new ImageAdView(activity, cacheStore, dispatcher, adCache, adData,
                adSession, adSession.getTrackingConfig(), null, false);
        adSession.bindPlayer(player);

        adSession.enterFullScreen(player.getPosition());
        return true;
    }
}
