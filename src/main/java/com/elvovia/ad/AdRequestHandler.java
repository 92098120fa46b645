package com.elvovia.ad;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The ads known to the client, by their AdInfo, and the choice of one for a slot. A registered ad
 * is prefetched at once; a failed download drops it until the next refresh brings it back.
 */
final class AdRequestHandler implements AdRepository {
    private final Object lock = new Object();
    private final AdCacheStore store;
    private final AdValidator validator;
    private final ThreadPool executor;
    private final AtomicReference<AdConfig> mediaConfigRef;
    private final AtomicReference<SoundSettings> userConfigRef;
    private final AdStore adStore;
    private final ResourceLoader loader;
    private final Random random;
    private final Map<AdInfo, AdManifestState> ads = new LinkedHashMap<>();
    /**
     * The ad each slot showed last, for replaceAd.
     */
    private final Map<String, AdInfo> lastAdBySlot = new HashMap<>();

    private static final LoadOptions PREFETCH = new LoadOptions() {
        @Override
        final int getPriority() {
            return LoadPriority.PREFETCH;
        }
    };

    AdRequestHandler(AdCacheStore store, AdValidator validator, ThreadPool executor,
                     AtomicReference<AdConfig> mediaConfigRef, AtomicReference<SoundSettings> userConfigRef,
                     AdStore adStore, ResourceLoader loader, Random random) {
        this.store = store;
        this.validator = validator;
        this.executor = executor;
        this.mediaConfigRef = mediaConfigRef;
        this.userConfigRef = userConfigRef;
        this.adStore = adStore;
        this.loader = loader;
        this.random = random;
    }

    @Override
    public final Collection<AdInfo> getAds() {
        synchronized (lock) {
            return new ArrayList<>(ads.keySet());
        }
    }

    @Override
    public final void registerAd(AdManifestState state) {
        synchronized (lock) {
            ads.put(state.manifest.videoSize, state);
        }
        loader.load(state, this, PREFETCH);
    }

    /**
     * Ready once a media config is known, from disk or from the server.
     */
    @Override
    public final boolean isReady() {
        return mediaConfigRef.get() != null;
    }

    // The ad was shown: it stays registered.
    @Override
    public final void addAd(AdInfo info) {
        synchronized (lock) {
            AdManifestState state = ads.get(info);
            if (state != null) {
                ads.remove(info);
                ads.put(info, state);
            }
        }
    }

    @Override
    public final void removeAd(@Nullable AdInfo info) {
        AdManifestState state;
        synchronized (lock) {
            state = info == null ? null : ads.remove(info);
        }
        if (state != null) {
            store.removeAd(state);
        }
    }

    /**
     * Asks the server which of the ads cached for the slot to show, and hands the chosen one on,
     * on the main thread (the caller builds its views there).
     */
    @Override
    public final void loadAd(AdRequester requester, final FiveAdFormat format, final String slotId, final ResourceListener listener) {
        MediaErrorType error = validator.checkAdRequest(slotId, format, mediaConfigRef.get());
        if (error != null) {
            listener.onError(error);
            return;
        }
        List<ResourcePair> resources = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (AdManifestState state : playable(slotId, format, now)) {
            resources.add(new ResourcePair(state.manifest, BufferLevel.COMPLETE));
        }
        final Handler main = new Handler(Looper.getMainLooper());
        requester.requestAd(format, slotId, resources, new LoadListener() {
            @Override
            public void onLoaded(@NonNull final AdInfo ad) {
                main.post(new SafeTask() {
                    @Override
                    final void execute() {
                        AdManifestState state;
                        synchronized (lock) {
                            state = ads.get(ad);
                        }
                        if (state == null) {
                            listener.onError(MediaErrorType.SELECTED_CACHED_AD_NOT_FOUND);
                        } else {
                            listener.onLoaded(state);
                        }
                    }
                });
            }

            @Override
            public void onError(final MediaErrorType error) {
                main.post(new SafeTask() {
                    @Override
                    final void execute() {
                        listener.onError(error);
                    }
                });
            }
        });
    }

    /**
     * The playable ad of the highest priority that AdStore holds for the slot (unlisted ads count
     * as 0); ties go to the ad registered first.
     */
    @NonNull
    @Override
    public final Result<AdManifestState> requestAd(FiveAdFormat format, String slotId) {
        MediaErrorType error = validator.checkAdRequest(slotId, format, mediaConfigRef.get());
        if (error != null) {
            return Result.failure(error);
        }
        Map<AdInfo, Integer> priorities = adStore.getIntValues(slotId);
        AdManifestState best = null;
        int bestPriority = Integer.MIN_VALUE;
        for (AdManifestState state : playable(slotId, format, System.currentTimeMillis())) {
            Integer p = priorities == null ? null : priorities.get(state.manifest.videoSize);
            int priority = p == null ? 0 : p;
            if (priority > bestPriority) {
                best = state;
                bestPriority = priority;
            }
        }
        return best == null ? Result.<AdManifestState>failure(MediaErrorType.NO_CACHED_AD) : Result.success(best);
    }

    private List<AdManifestState> playable(String slotId, FiveAdFormat format, long now) {
        List<AdManifestState> result = new ArrayList<>();
        List<AdManifestState> all;
        synchronized (lock) {
            all = new ArrayList<>(ads.values());
        }
        for (AdManifestState state : all) {
            if (validator.canPlay(state, slotId, format, now)) {
                result.add(state);
            }
        }
        return result;
    }

    @Nullable
    @Override
    public final SoundSettings getSoundSettings() {
        return userConfigRef.get();
    }

    @Override
    public final void setSoundSettings(SoundSettings value) {
        userConfigRef.set(value);
    }

    @Override
    public final void clear() {
        synchronized (lock) {
            ads.clear();
        }
    }

    /**
     * A cache entry failed: the ads that use it are dropped.
     */
    @Override
    public final void removeAdsUsing(CacheEntry entry) {
        List<AdInfo> failed = new ArrayList<>();
        synchronized (lock) {
            for (Map.Entry<AdInfo, AdManifestState> ad : ads.entrySet()) {
                if (ad.getValue().findItem(entry.key) != null) {
                    failed.add(ad.getKey());
                }
            }
            for (AdInfo info : failed) {
                ads.remove(info);
            }
        }
    }

    @Nullable
    @Override
    public final AdConfig getConfig() {
        return mediaConfigRef.get();
    }

    /**
     * Records newAd as the slot's current ad; true when it differs from the slot's previous one.
     */
    @Override
    public final boolean replaceAd(@NonNull String slotId, @NonNull AdInfo newAd) {
        synchronized (lock) {
            AdInfo previous = lastAdBySlot.put(slotId, newAd);
            return !newAd.equals(previous);
        }
    }

    // A download of a registered ad failed.
    @Override
    public final void onResult(AdManifestState req, CacheEntry e, MediaErrorType error) {
        synchronized (lock) {
            ads.remove(req.manifest.videoSize);
        }
    }
}
