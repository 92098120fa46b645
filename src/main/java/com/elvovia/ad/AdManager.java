package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

/**
 * The library's single instance. initialize builds the components, loads what is stored on disk
 * and starts the first refresh of the ad list; the ad views take the components from here.
 */
public final class AdManager {
    private static AdManager instance;

    final FiveAdConfig config;
    final AdSdkContainer container;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @Nullable private SafeTask pendingTask;

    private AdManager(FiveAdConfig config, AdSdkContainer container) {
        this.config = config;
        this.container = container;
    }

    /**
     * Initialises the library once; later calls do nothing. A storage failure does not throw: it
     * is kept as the container's last error and reported by the first load of an ad.
     */
    public static synchronized void initialize(Context context, FiveAdConfig config) {
        if (instance != null) {
            return;
        }
        Context app = context.getApplicationContext();
        AdSdkContainer container = new AdSdkContainer(app, config);
        app.registerReceiver(container.connectivityReceiver, container.connectivityFilter);
        instance = new AdManager(config, container);
        container.requestController.initialize(app);
        container.requestController.refresh();
    }

    static synchronized AdManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AdManager.initialize has not been called");
        }
        return instance;
    }

    /**
     * Sound is on unless the user turned it off.
     */
    final boolean isSoundEnabled() {
        SoundSettings settings = container.adRequestHandler.getSoundSettings();
        return settings == null || settings.soundSetting != AdResponse.ToggleState.DISABLED;
    }

    /**
     * Runs the task on the main thread unless it is replaced or cleared (null) first.
     */
    final void enqueue(@Nullable SafeTask task) {
        synchronized (this) {
            pendingTask = task;
        }
        if (task != null) {
            mainHandler.post(new SafeTask() {
                @Override
                final void execute() {
                    SafeTask t;
                    synchronized (AdManager.this) {
                        t = pendingTask;
                        pendingTask = null;
                    }
                    if (t != null) {
                        t.run();
                    }
                }
            });
        }
    }

    /**
     * Opens a click's intent for the slot.
     */
    final void handleIntent(String slotId, Intent intent) {
        container.context.startActivity(intent);
    }
}
