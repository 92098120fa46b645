/*
 * Builds and wires the SDK's shared objects for one Context and FiveAdConfig: stores, HTTP client,
 * three worker pools, cache bookkeeping and the request pipeline that ends in AdRequestController.
 * Many collaborators receive the same sessionStore, mediaConfigRef, userConfigRef, metaDataStore
 * and lastError references, so state one of them writes is seen by the others. The constructor
 * also defines a connectivity receiver. When a broadcast finds the device connected, the receiver
 * wakes all three pools and, if the last recorded error maps to a network error, clears it and
 * asks the request controller to refresh.
 */
package com.elvovia.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

class AdSdkContainer {
    private static final String TAG = AdSdkContainer.class.getName();

    /**
     * Starts false. The ad controllers take it as their flag to hand clicks to
     * AdManager.handleIntent instead of following the ad's redirect type.
     */
    boolean registered;

    /**
     * Matches the CONNECTIVITY_CHANGE broadcast that connectivityReceiver handles. The constructor
     * creates both but registers neither.
     */
    final IntentFilter connectivityFilter;
    final BroadcastReceiver connectivityReceiver;

    final Context context;
    final FiveAdConfig config;
    final Random random;

    final AtomicReference<AdConfig> mediaConfigRef;
    final AtomicReference<SoundSettings> userConfigRef;
    final AdStore metaDataStore;

    final Fetcher fetcher;

    final ThreadPool executorA;
    final ThreadPool executorB;
    final ThreadPool executorC;

    final AdCache sessionStore;
    final Placeholder placeholder;
    final FetchPolicy fetchPolicy;
    final CacheRegistry cacheRegistry;
    final AdAvailabilityChecker validator;
    final ResponseParser parser;
    final AdCacheStore fileStorage;
    final LockRegistry lockRegistry;
    final EventDispatcher eventDispatcher;
    final ResourceLoader resourceLoader;
    final AdRequestHandler adRequestHandler;
    private final StorageBundle storageBundle;
    final AdRequestController requestController;

    final DeviceInfo deviceInfo;
    final UrlBuilder urlBuilder;
    final HttpClient httpClient;
    final AtomicReference<MediaErrorType> lastError;

    AdSdkContainer(Context context, FiveAdConfig config) {
        this.registered = false;
        this.connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        this.connectivityReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                try {
                    // Acts only when the device reports a connection; a broadcast while
                    // disconnected does nothing.
                    if (deviceInfo.isConnected(context)) {
                        executorA.wakeAll();
                        executorB.wakeAll();
                        executorC.wakeAll();

                        // ネットワークエラーで止まっていた場合は再取得する。
                        if (lastError.get() != null && MediaErrorType.getListenerErrorCode(lastError.get()) == FiveAdListener.ErrorCode.NETWORK_ERROR) {
                            // Cleared before refresh, so later broadcasts do not refresh again
                            // unless a new network error is recorded.
                            lastError.set(null);
                            requestController.refresh();
                        }
                    }
                } catch (Throwable e) {
                    // Catches Throwable so nothing thrown here escapes onReceive; it goes to
                    // ErrorReporter instead.
                    ErrorReporter.reportError(e);
                }
            }
        };

        // The receiver above reads deviceInfo, the pools, lastError and requestController as
        // fields when a broadcast arrives, so it sees them even though it is created before they
        // are assigned.
        this.context = context;
        this.config = config;
        // Passed to AdRequestController as the same reference. The receiver reads it to decide
        // whether to refresh.
        this.lastError = new AtomicReference<MediaErrorType>(null);
        this.random = new Random();
        // Both start null. The same references go to AdRequestHandler and AdRequestController.
        this.mediaConfigRef = new AtomicReference<AdConfig>(null);
        this.userConfigRef = new AtomicReference<SoundSettings>(null);

        this.metaDataStore = new MemoryAdStore(new StringKeyFactory());
        this.deviceInfo = new DeviceInfoProvider(this.context);
        this.httpClient = new UrlConnectionHttpClient(this.context);

        this.executorA = new WorkerThreadPool(1);
        this.executorB = new WorkerThreadPool(3);
        this.executorC = new WorkerThreadPool(1);

        // One in-memory cache shared by fetchPolicy, cacheRegistry, validator, resourceLoader,
        // storageBundle and requestController.
        this.sessionStore = new AdCache();
        // Local; used only by resourceLoader.
        final AdSlotPlanner planner = new AdSlotPlanner();
        this.placeholder = new Placeholder();
        this.fetchPolicy = new FetchPolicy(this.sessionStore);
        this.cacheRegistry = new CacheRegistry(this.sessionStore);
        this.validator = new AdAvailabilityChecker(this.context, this.config, this.sessionStore, this.random, this.metaDataStore);
        this.parser = new JsonResponseParser();
        this.fileStorage = new FileStorage(this.context, this.parser);
        this.urlBuilder = new UrlBuilder(this.context, this.config, this.deviceInfo, this.placeholder);
        this.lockRegistry = new LockRegistry();
        this.eventDispatcher = new EventDispatcher();
        this.fetcher = new HttpFetcher(this.fileStorage, this.lockRegistry, this.eventDispatcher);
        this.resourceLoader = new ResourceLoader(this.sessionStore, planner, this.fetcher, this.fetchPolicy);
        this.adRequestHandler = new AdRequestHandler(this.fileStorage, this.validator, this.executorA, this.mediaConfigRef, this.userConfigRef, this.metaDataStore, this.resourceLoader, this.random);

        // Set after construction because the handler needs resourceLoader, which depends on
        // fetcher, which in turn takes eventDispatcher.
        this.eventDispatcher.sink = this.adRequestHandler;
        // Groups the three storage-side objects and is used only as an argument to
        // requestController.
        this.storageBundle = new StorageBundle(this.fileStorage, this.cacheRegistry, this.sessionStore);
        this.requestController = new AdRequestController(this.urlBuilder, this.parser, this.fileStorage, this.adRequestHandler, this.validator, this.mediaConfigRef, this.userConfigRef,
                this.metaDataStore, this.httpClient, this.fetcher, this.executorA, this.executorB, this.executorC, this.sessionStore, this.cacheRegistry, this.storageBundle, this.lastError);
    }
}
