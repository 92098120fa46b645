/*
 * Runs the SDK's ad traffic. initialize restores cached ads, media config, sound settings and
 * metadata from disk and then starts three executors. refresh queues a FetchTask on executorA,
 * which downloads the ad list, stores it and deletes cache files no longer in use. Tracking events
 * go to executorA and custom URLs to executorB as retrying tasks, and flushes go to executorC; ad
 * checks and error reports each run on a new thread. Shared state lives in the atomic config,
 * sound and error references, the repository and store, and the firstRun flag that picks the cache
 * clean-up mode.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

final class AdRequestController implements AdRequester {
    private static final String TAG;
    private final UrlFactory urlFactory;
    private final ResponseParser parser;
    private final AdCacheStore cacheStore;
    private final AdRepository adRepository;
    private final AdValidator validator;
    /**
     * The caller owns these references; this class replaces their contents from disk in initialize
     * and from the network in each fetch.
     */
    private final AtomicReference<AdConfig> mediaConfigRef;
    private final AtomicReference<SoundSettings> soundSettingsRef;
    private final AdStore adStore;
    private final HttpClient httpClient;
    private final Fetcher fetcher;
    private final ThreadPool executorA;
    private final ThreadPool executorB;
    private final ThreadPool executorC;
    private final AdCache cache;
    private final CacheRegistry cacheRegistry;
    private final StorageBundle storageBundle;
    /**
     * Holds the latest failure, either STORAGE_ERROR from initialize or a fetch error; the shown
     * code never clears it.
     */
    private final AtomicReference<MediaErrorType> errorRef;
    /**
     * True until the first fetchAll reaches its cache clean-up, where it selects the full sweep of
     * cached file names over the dead-resource sweep. Apart from the constructor, only FetchTask
     * reads or writes it.
     */
    private boolean firstRun;

    @Override
    public final void initialize(final Context context) {
        // Cached state is loaded before the config is read, so the flag can come from the media
        // config just restored from disk.
        FetchResult result = this.loadCachedState();
        AdConfig config = this.mediaConfigRef.get();
        // A missing level anywhere in the config gives false. That includes no config at all,
        // which happens when the cache load stopped early or the JSON failed to parse.
        boolean enabled = config != null && config.settings != null && config.settings.flagConfig != null ? config.settings.flagConfig.flag : false;
        MoatAnalyticsBridge.startMoat(context, enabled);
        if (result.success) {
            this.executorA.start();
            // executorB may be the same pool as executorA, and it is then started only once.
            if (this.executorA != this.executorB) {
                this.executorB.start();
            }
            this.executorC.start();
        } else {
            // When the load fails, no executor is started and the error is recorded in errorRef.
            this.errorRef.set(MediaErrorType.STORAGE_ERROR);
        }

    }

    @Override
    public final void trackEvent(final AdManifestState adState, final FiveAdFormat adFormat, final CacheFileName cacheFileName, final String slotId, final long timeMs, final boolean flag, final int index, final EventType eventType, final ScreenMode screenMode, final @Nullable Map<String, String> extras) {
        // Extras are copied into a new map, so the keys added below never change the caller's map,
        // and a null extras map is allowed.
        Map<String, String> params = new HashMap<>();
        if (extras != null) {
            Iterator<Map.Entry<String, String>> iterator = extras.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                params.put(entry.getKey(), entry.getValue());
            }
        }

        // Only REDIRECT events add a parameter of their own.
        switch (eventType) {
            case REDIRECT:
                params.put("bc", "1");
                break;
        }

        params.put("tp", "" + eventType.code);
        params.put("sm", "" + screenMode.code);
        // replaceAd is evaluated now, on the caller's thread, not when the task later runs; the
        // task carries only the boolean.
        boolean replaced = adRepository.replaceAd(slotId, adState.manifest.videoSize);
        // Tracking tasks join the back of executorA, but their retries go to the front (see
        // AdTask.enqueue).
        executorA.postLast(new AdTask("bc", adState, adFormat, cacheFileName, slotId, timeMs, flag, index, replaced, params));
        executorA.wakeCurrent();
    }

    /**
     * Loads cached state in a fixed order. The first failing read returns its error and skips
     * everything after it, leaving later references unchanged. dirResult and versionResult serve only
     * as success checks.
     */
    private FetchResult loadCachedState() {
        // One timestamp is used for every cached ad, so all of them are judged against the same
        // moment.
        long now = System.currentTimeMillis();
        FetchResult dirResult = this.cacheStore.createStorageDir();
        if (!dirResult.success) {
            return FetchResult.error(dirResult.error);
        }
        FetchResult versionResult = this.cacheStore.checkSdkVersion();
        if (!versionResult.success) {
            return FetchResult.error(versionResult.error);
        }
        Result<AdListResponse> adListResult = this.cacheStore.listAds();
        if (!adListResult.success) {
            return FetchResult.error(adListResult.error);
        }
        AdListResponse cachedList = adListResult.value;
        // A null ad list skips registration but still goes on to load the configs.
        if (cachedList.ads != null) {
            Iterator<AdResponse> iterator = cachedList.ads.iterator();

            while (iterator.hasNext()) {
                AdResponse response = iterator.next();
                AdManifestState state = this.toManifest(response);
                // Cached ads that can no longer be shown at this time are deleted from the cache
                // store instead of being registered.
                if (!this.validator.canShowAt(state, now)) {
                    this.cacheStore.removeAd(state);
                } else {
                    this.adRepository.registerAd(state);
                }
            }
        }

        Result<String> mediaConfigJson = this.cacheStore.loadMediaConfig();
        if (!mediaConfigJson.success) {
            return FetchResult.error(mediaConfigJson.error);
        } else {
            // A media config that fails to parse is ignored: mediaConfigRef keeps its previous
            // value and loading continues. A failed read, by contrast, stops the load.
            try {
                AdConfig config = this.parser.parseMediaConfig(mediaConfigJson.value);
                this.mediaConfigRef.set(config);
            } catch (JSONException e) {
            }

            Result<String> soundSettingsJson = this.cacheStore.loadUserConfig();
            if (!soundSettingsJson.success) {
                return FetchResult.error(soundSettingsJson.error);
            } else {
                SoundSettings soundSettings = SoundSettings.parse(soundSettingsJson.value);
                this.soundSettingsRef.set(soundSettings);
                Result<String> storeJson = this.cacheStore.loadMetaData();
                if (!storeJson.success) {
                    return FetchResult.error(storeJson.error);
                } else {
                    // evict receives the ads registered by the loop above, so that loop has to run
                    // first.
                    this.adStore.load(storeJson.value);
                    this.adStore.evict(this.adRepository.getAds());
                    return FetchResult.ok();
                }
            }
        }
    }

    AdRequestController(final UrlFactory urlFactory, final ResponseParser parser, final AdCacheStore cacheStore, final AdRepository adRepository, final AdValidator validator, final AtomicReference<AdConfig> mediaConfigRef, final AtomicReference<SoundSettings> soundSettingsRef, final AdStore adStore, final HttpClient httpClient, final Fetcher fetcher, final ThreadPool executorA, final ThreadPool executorB, final ThreadPool executorC, final AdCache cache, final CacheRegistry cacheRegistry, final StorageBundle storageBundle, final AtomicReference<MediaErrorType> errorRef) {
        // firstRun starts true, so the first fetch performs the full clean-up.
        this.firstRun = true;
        this.urlFactory = urlFactory;
        this.parser = parser;
        this.cacheStore = cacheStore;
        this.adRepository = adRepository;
        this.validator = validator;
        this.mediaConfigRef = mediaConfigRef;
        this.soundSettingsRef = soundSettingsRef;
        this.adStore = adStore;
        this.httpClient = httpClient;
        this.fetcher = fetcher;
        this.executorA = executorA;
        this.executorB = executorB;
        this.executorC = executorC;
        this.cache = cache;
        this.cacheRegistry = cacheRegistry;
        this.storageBundle = storageBundle;
        this.errorRef = errorRef;
    }

    /**
     * What the cache holds of the ad's files is read first, so that the clean-up of the refresh
     * keeps those files and the loaders resume them.
     */
    private AdManifestState toManifest(final AdResponse response) {
        AdManifestState state = AdManifestState.create(response, this.cache, this.cacheRegistry);
        // Only entries with neither a file path nor the complete flag get their file info loaded;
        // all others are left as they are.
        for (CacheEntry entry : this.cache.getEntries(state)) {
            if (entry.filePath == null && !entry.complete) {
                this.cacheStore.loadFileInfo(entry);
            }
        }
        return state;
    }

    @Override
    public final void refresh() {
        // Fetch tasks share executorA with tracking tasks and are queued at the back.
        this.executorA.postLast(new FetchTask());
        this.executorA.wakeAll();
    }

    @Override
    public final void requestAd(final FiveAdFormat format, final String appId, final List<ResourcePair> resources, final LoadListener listener) {
        // An empty resource list is reported on the caller's thread without any request. Otherwise
        // the listener is called from a new thread, one per call.
        if (resources.isEmpty()) {
            listener.onError(MediaErrorType.NO_CACHED_AD_IN_AD_CHECK_TIME);
        } else {
            (new Thread(new SafeTask() {
                @Override
                final void execute() {
                    String url = AdRequestController.this.urlFactory.buildCheckUrl(appId, format, resources);
                    ResourceData response = AdRequestController.this.httpClient.get(url);
                    // The checks run in order: no data, forbidden, any 5xx, any 4xx, then the
                    // body. For example, 503 / 100 is 5, so a 503 is a server error. The forbidden
                    // check comes before the 4xx range so that it yields BAD_APP_ID instead of the
                    // client error. Other codes, such as 200 or a 3xx, go on to the body.
                    if (!response.hasData) {
                        listener.onError(MediaErrorType.NETWORK_CONNECTION_ERROR);
                    } else if (response.statusCode == HttpStatus.FORBIDDEN) {
                        listener.onError(MediaErrorType.BAD_APP_ID);
                    } else if (response.statusCode / 100 == 5) {
                        listener.onError(MediaErrorType.NETWORK_SERVER_ERROR);
                    } else if (response.statusCode / 100 == 4) {
                        listener.onError(MediaErrorType.NETWORK_CLIENT_ERROR);
                    } else {
                        String body = response.getText();
                        // A null body counts as a response error, while an empty body means no ad
                        // was returned.
                        if (body == null) {
                            listener.onError(MediaErrorType.NETWORK_RESPONSE_ERROR);
                        } else if (body.isEmpty()) {
                            listener.onError(MediaErrorType.NO_FILL);
                        } else {
                            try {
                                CurrentAdHolder holder = AdRequestController.this.parser.parseCurrentAd(body);
                                // A reply that parses but holds no movie is reported as having no
                                // selectable ad.
                                if (holder.movie == null) {
                                    listener.onError(MediaErrorType.NO_SELECTABLE_CACHED_AD);
                                } else {
                                    listener.onLoaded(holder.movie);
                                }
                            } catch (JSONException e) {
                                listener.onError(MediaErrorType.NETWORK_RESPONSE_ERROR);
                            }

                        }
                    }
                }
            })).start();
        }
    }

    @Override
    public final void sendErrorReport(final @Nullable CacheFileName cacheFileName, final @Nullable String slotId, final MediaErrorType errorType, final @Nullable String errorMessage, final @Nullable AdManifestState adState, final @Nullable FiveAdFormat adFormat, final @Nullable Long timeMs, final @Nullable Boolean flag, final @Nullable Integer index) {
        Thread thread = new Thread(new SafeTask() {
            @Override
            final void execute() {
                Boolean replaced;
                // replaceAd is asked only when the slot and the manifest are known; otherwise null
                // is handed to buildErrorUrl.
                if (slotId != null && adState != null && adState.manifest != null) {
                    replaced = new Boolean(AdRequestController.this.adRepository.replaceAd(slotId, adState.manifest.videoSize));
                } else {
                    replaced = null;
                }

                String url = AdRequestController.this.urlFactory.buildErrorUrl(cacheFileName, slotId, errorType, adState, adFormat, timeMs, index, replaced);
                // String concatenation turns a null message into the text null, so the posted body
                // is never null. The post's result is ignored and the thread ends.
                AdRequestController.this.httpClient.post(url, "" + errorMessage);
            }
        });
        thread.start();
    }

    @Override
    public final void flush() {
        // In the shown code, executorC is used only for flushes. Metadata is saved first, and the
        // user config is saved only if sound settings are loaded.
        this.executorC.postLast(new SafeTask() {
            @Override
            final void execute() {
                AdRequestController.this.cacheStore.saveMetaData(AdRequestController.this.adStore);
                SoundSettings settings = AdRequestController.this.soundSettingsRef.get();
                if (settings != null) {
                    AdRequestController.this.cacheStore.saveUserConfig(settings);
                }
            }
        });
        this.executorC.wakeAll();
    }

    @Override
    public final void requestCustom(final String url) {
        // Custom URLs run on executorB with up to five attempts, and their retries rejoin the back
        // of its queue.
        this.executorB.postLast(new SimpleTask(url));
        this.executorB.wakeAll();
    }

    static {
        TAG = AdRequester.class.toString();
    }

    /**
     * Base of the retrying GET tasks. execute() calls buildUrl and treats only a response with
     * data and status OK as success; on failure it re-queues itself through enqueue while attempts
     * remain. With retriesLeft at 5, failures take it to 4, 3, 2, 1 and 0, and the task is
     * re-queued after the first four, so each URL is tried at most five times.
     */
    private abstract class RetryableTask extends SafeTask {
        protected final ThreadPool executor;
        /**
         * Optional callback, run after a successful GET.
         */
        @Nullable private Runnable onSuccess;
        private int retriesLeft;

        abstract String buildUrl();

        abstract void enqueue();

        @Override
        final void execute() {
            String url = this.buildUrl();
            ResourceData response = AdRequestController.this.httpClient.get(url);
            if (response.hasData && response.statusCode == HttpStatus.OK) {
                if (this.onSuccess != null) {
                    this.onSuccess.run();
                }
            } else {
                --this.retriesLeft;
                if (this.retriesLeft > 0) {
                    this.enqueue();
                }

                // After each failed attempt, including the last, the worker waits on the executor
                // before returning. An interrupt ends the wait and is not passed on.
                try {
                    this.executor.waitCurrent();
                } catch (InterruptedException e) {
                }
            }

        }

        RetryableTask(final ThreadPool executor) {
            this.retriesLeft = 5;
            this.executor = executor;
            this.onSuccess = null;
        }
    }

    private final class SimpleTask extends RetryableTask {
        protected final String url;

        SimpleTask(final String url) {
            super(AdRequestController.this.executorB);
            this.url = url;
        }

        @Override
        final String buildUrl() {
            return this.url;
        }

        @Override
        final void enqueue() {
            this.executor.postLast(this);
        }
    }

    /**
     * Tracking request on executorA whose URL buildBidUrl makes from the event data. Every field
     * is fixed at creation, so each retry rebuilds the URL from the same values.
     */
    private final class AdTask extends RetryableTask {
        protected final String type;
        protected final AdManifestState manifest;
        protected final FiveAdFormat format;
        protected final CacheFileName cacheName;
        protected final String key;
        protected final long timeMs;
        protected final boolean flag;
        protected final int index;
        protected final boolean replaced;
        @Nullable
        protected final Map<String, String> extras;

        AdTask(final String type, final AdManifestState manifest, final FiveAdFormat format, final CacheFileName cacheName, final String key, final long timeMs, final boolean flag, final int index, final boolean replaced, final @Nullable Map<String, String> extras) {
            super(AdRequestController.this.executorA);
            this.type = type;
            this.manifest = manifest;
            this.format = format;
            this.cacheName = cacheName;
            this.key = key;
            this.timeMs = timeMs;
            this.flag = flag;
            this.index = index;
            this.replaced = replaced;
            this.extras = extras;
        }

        @Override
        final String buildUrl() {
            return AdRequestController.this.urlFactory.buildBidUrl(this.type, this.manifest, this.format, this.cacheName, this.key, this.timeMs, this.flag, this.index, this.replaced, this.extras);
        }

        @Override
        final void enqueue() {
            // Retries go to the front of executorA, ahead of queued fetches and newer events.
            this.executor.postFirst(this);
        }
    }

    /**
     * Downloads the ad list on executorA, applies it, stores it and cleans the file cache.
     * fetchAll reports whether some of the received ads could not yet be shown.
     */
    private final class FetchTask extends SafeTask {
        private Result<AdListResponse> fetchAds(final Collection<AdInfo> ads) {
            // The ads already registered go into the request URL.
            String url = AdRequestController.this.urlFactory.buildAdUrl(ads);
            ResourceData response = AdRequestController.this.httpClient.get(url);
            // Uses the same status mapping as requestAd, but returns a failed Result instead of
            // calling a listener.
            if (!response.hasData) {
                return Result.failure(MediaErrorType.NETWORK_CONNECTION_ERROR);
            } else if (response.statusCode == HttpStatus.FORBIDDEN) {
                return Result.failure(MediaErrorType.BAD_APP_ID);
            } else if (response.statusCode / 100 == 5) {
                return Result.failure(MediaErrorType.NETWORK_SERVER_ERROR);
            } else if (response.statusCode / 100 == 4) {
                return Result.failure(MediaErrorType.NETWORK_CLIENT_ERROR);
            } else {
                String body = response.getText();
                if (body == null) {
                    return Result.failure(MediaErrorType.NETWORK_RESPONSE_ERROR);
                } else if (body.isEmpty()) {
                    return Result.failure(MediaErrorType.NO_FILL);
                } else {
                    try {
                        AdListResponse adList = AdRequestController.this.parser.parseAdList(body);
                        return Result.success(adList);
                    } catch (JSONException e) {
                        return Result.failure(MediaErrorType.NETWORK_RESPONSE_ERROR);
                    }
                }
            }
        }

        private Result<Boolean> fetchAll() {
            Result<AdListResponse> adListResult = this.fetchAds(AdRequestController.this.adRepository.getAds());
            if (!adListResult.success) {
                return Result.failure(adListResult.error);
            }
            boolean hasPending = false;
            AdListResponse listing = adListResult.value;
            AdConfig config = listing.mediaConfig;
            // The new config replaces the old one before anything is saved, so it stays in memory
            // even when a later save fails.
            AdRequestController.this.mediaConfigRef.set(config);
            // PUT commands write int values into the store under their key, REMOVE commands drop
            // an ad from the repository, and any other type is ignored.
            if (listing.commands != null) {
                for (AdCommand cmd : listing.commands) {
                    if (cmd.type == AdCommand.Type.PUT) {
                        AdRequestController.this.adStore.putIntValues(cmd.key, cmd.values);
                    } else if (cmd.type == AdCommand.Type.REMOVE) {
                        AdRequestController.this.adRepository.removeAd(cmd.ad);
                    }
                }
            }
            if (listing.slotsByKey != null) {
                for (Map.Entry<String, List<AdSlotPair>> entry : listing.slotsByKey.entrySet()) {
                    AdRequestController.this.adStore.putIntValues(entry.getKey(), entry.getValue());
                }
            }
            // Config and metadata are saved before the ads. A failed save stops the fetch with
            // that error, leaving the listing's ads unregistered and the cache unswept.
            FetchResult configResult = AdRequestController.this.cacheStore.saveMediaConfig(listing.mediaConfig);
            if (!configResult.success) {
                return Result.failure(configResult.error);
            }
            FetchResult policyResult = AdRequestController.this.cacheStore.saveMetaData(AdRequestController.this.adStore);
            if (!policyResult.success) {
                return Result.failure(policyResult.error);
            }
            long now = System.currentTimeMillis();
            if (listing.ads != null) {
                for (AdResponse adResponse : listing.ads) {
                    AdManifestState manifest = AdRequestController.this.toManifest(adResponse);
                    // Ads that cannot be shown yet are neither saved nor registered; they only
                    // mark the result as pending, so execute fetches again.
                    if (!AdRequestController.this.validator.canShowAt(manifest, now)) {
                        hasPending = true;
                        continue;
                    }
                    // Each ad is saved to disk before it is registered. A failed save ends the
                    // fetch, while the earlier ads of this listing stay registered.
                    FetchResult specResult = AdRequestController.this.cacheStore.saveResponse(adResponse);
                    if (!specResult.success) {
                        return Result.failure(specResult.error);
                    }
                    AdRequestController.this.adRepository.registerAd(manifest);
                }
            }
            // On the first run, every cached file name is compared with the live resources, and
            // the names subtractSavedFiles returns are removed from both the in-memory cache and
            // storage. firstRun is cleared only here, so a fetch that fails earlier repeats the
            // full sweep next time.
            if (AdRequestController.this.firstRun) {
                StorageBundle bundle = AdRequestController.this.storageBundle;
                Collection<String> cached = bundle.storage.getCachedFileNames();
                Collection<CacheEntry> liveEntries = bundle.registry.getLiveResources();
                Collection<String> toDelete = StorageBundle.subtractSavedFiles(cached, liveEntries);
                for (String key : toDelete) {
                    bundle.cache.removeEntries(key);
                    bundle.storage.removeCacheFile(key);
                }
                AdRequestController.this.firstRun = false;
            }
            else {
                // Later runs consider only the files of resources that cacheRegistry reports as
                // dead, checked against the live resources in the same way.
                StorageBundle bundle = AdRequestController.this.storageBundle;
                Collection<CacheEntry> deadEntries = AdRequestController.this.cacheRegistry.removeDeadResources();
                List<String> cached = new ArrayList<>();
                for (CacheEntry entry : deadEntries) {
                    cached.add(entry.filePath);
                }
                Collection<CacheEntry> liveEntries = bundle.registry.getLiveResources();
                Collection<String> toDelete = StorageBundle.subtractSavedFiles(cached, liveEntries);
                for (String key : toDelete) {
                    bundle.cache.removeEntries(key);
                    bundle.storage.removeCacheFile(key);
                }
            }
            return Result.success(hasPending);
        }

        // Fetches again once if some received ads cannot be shown yet.
        @Override
        final void execute() {
            // A failure also uses up an attempt, so at most two fetchAll calls run and errorRef
            // keeps the last error. A successful fetch with nothing pending stops the loop at
            // once.
            int attempt = 0;

            while (attempt < 2) {
                Result<Boolean> result = this.fetchAll();
                if (!result.success) {
                    AdRequestController.this.errorRef.set(result.error);
                    ++attempt;
                } else {
                    if (!result.value) {
                        break;
                    }

                    ++attempt;
                }
            }

        }
    }
}
