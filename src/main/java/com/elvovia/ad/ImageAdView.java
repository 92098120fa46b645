/*
 * Video ad view that shows a cached image over the player until the first render and reports
 * playback events to an AdEventListener. execute() registers this object as the player's render,
 * pause, start, frame, completion, error and ready handler. On each frame, onFrame starts playback
 * while the visibility checks pass and pauses it otherwise, and the paused flag set through
 * setPaused holds playback stopped. recover() re-creates the player surface, and onReady ends the
 * recovery.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicReference;

class ImageAdView extends VideoPlayerView implements VideoPlayerView.CompletionHandler, VideoPlayerView.ErrorHandler, VideoPlayerView.PauseHandler, VideoPlayerView.ReadyHandler, VideoPlayerView.StartHandler, VideoPlayerView.RenderHandler, VideoPlayerView.FrameHandler {
    private static final String TAG2;
    private final Object lock = new Object();
    private boolean paused = false;
    private boolean firstShow = true;
    private boolean recovering = false;
    private boolean rewardComplete = false;
    @Nullable
    private Runnable impressionTask;
    /**
     * Receives onViewAttached on every render after the first.
     */
    final AtomicReference<ImageAdView.ViewListener> viewListenerRef = new AtomicReference<>();
    protected final Context context;
    protected final AdCache imageCache;
    protected final AdSlot adData;
    protected final AdEventListener listener;
    @Nullable
    private ImageView imageView;

    ImageAdView(final @NonNull Context context, AdCacheStore cacheStore, EventDispatcher dispatcher, final @NonNull AdCache imageCache, final @NonNull AdSlot adData, final @NonNull AdEventListener listener, AdConfig.ImpressionConfig impressionConfig, VideoPlayerView.CropSpec spec, boolean flag) {
        super(context, cacheStore, dispatcher, adData.ad.manifest.adSource, adData.cache.getEntry(adData.ad.manifest.mainLink), impressionConfig, spec, flag);
        this.context = context;
        this.imageCache = imageCache;
        this.adData = adData;
        this.listener = listener;
        this.imageView = null;
        // The image is decoded and added, sized to the in-feed width and height, only when a
        // secondary link exists and its cached file is complete; otherwise the view starts without
        // an image.
        if (this.adData.ad.manifest.secondaryLink != null) {
            CacheEntry entry = this.imageCache.getEntry(this.adData.ad.manifest.secondaryLink);
            if (entry.complete) {
                Bitmap bitmap = BitmapFactory.decodeFile(entry.filePath);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.adData.inFeedSize.width, this.adData.inFeedSize.height);
                this.imageView = new ImageView(this.context);
                this.imageView.setImageBitmap(bitmap);
                this.addView(this.imageView, params);
            }
        }

    }

    void execute() {
        this.setRenderHandler((VideoPlayerView.RenderHandler)this);
        this.pauseHandlerRef.set(this);
        this.startHandlerRef.set(this);
        this.frameHandlerRef.set(this);
        this.completionHandlerRef.set(this);
        this.errorHandlerRef.set(this);
        this.readyHandlerRef.set(this);
    }

    @Override
    public final void onRender() {
        // Dropping the image here means it covers the view only until the player renders.
        ViewUtils.removeFromParent(this.imageView);
        this.imageView = null;
        this.paused = false;
        // The first render reports onStart to the listener. Later renders go to the view
        // listener, if one is set.
        if (this.firstShow) {
            this.listener.onStart();
            this.firstShow = false;
            if (this.impressionTask != null) {
                this.impressionTask.run();
            }
        } else {
            ViewListener viewListener = this.viewListenerRef.get();
            if (viewListener != null) {
                viewListener.onViewAttached(this);
            }
        }

    }

    @Override
    public void onFrame(VideoPlayerView view) {
        int position = this.getPosition();
        boolean shouldStart = false;
        boolean shouldPause = false;
        synchronized(this.lock) {
            // Decisions are made under the lock, but start() and pause() run after it is released.
            // Starting requires both visibility checks to pass, a player that is neither playing
            // nor released, and no pause flag. Pausing requires either check to fail while the
            // player is playing.
            if (this.isVisibleOnScreen() && this.isHalfVisible() && !this.isPlayingState() && !this.isReleased() && !this.paused) {
                shouldStart = true;
            } else if ((!this.isVisibleOnScreen() || !this.isHalfVisible()) && this.isPlayingState()) {
                shouldPause = true;
            }
        }

        if (shouldStart) {
            this.start();
        } else if (shouldPause) {
            this.pause();
        }

        this.listener.onUpdate(position);
    }

    final void recover() {
        // recovering is set before re-initializing, so isRecovering stays true until onReady
        // clears it. The paused flag is reset so that onFrame can restart playback.
        this.recovering = true;
        this.init();
        this.paused = false;
        this.createSurface((Runnable)null);
    }

    final int getPriority() {
        return this.adData.ad.manifest.priority;
    }

    @Override
    public final void onError(ExtractorException error) {
        this.listener.onPlayerError(this.getPosition(), error);
    }

    @Override
    public void onStart(VideoPlayerView view) {
        this.listener.onResume(this.getPosition());
    }

    final void setPaused(boolean paused) {
        boolean shouldStart = false;
        synchronized(this.lock) {
            // Setting the value the flag already has returns early. Unpausing always calls
            // start(), even if the player is playing.
            if (this.paused == paused) {
                return;
            }

            this.paused = paused;
            if (!paused) {
                shouldStart = true;
            } else if (!this.isPlayingState()) {
                return;
            }
        }

        // pause() is reached only when pausing while playing; pausing while not playing only sets
        // the flag. Both calls happen outside the lock.
        if (shouldStart) {
            this.start();
        } else {
            this.pause();
        }

    }

    @Override
    public void onComplete(VideoPlayerView view) {
        this.rewardComplete = true;
        this.listener.onViewThrough(this.getPosition());
    }

    @Override
    public final void onPause() {
        this.listener.onPause(this.getPosition());
    }

    @Override
    public final void onReady() {
        // recovering is cleared before the listener is told, so the listener already sees
        // isRecovering as false.
        this.recovering = false;
        this.listener.onRecovered(this.getPosition());
    }

    final boolean isPaused() {
        synchronized(this.lock) {
            return this.paused;
        }
    }

    /**
     * True from a recover() until the player is ready again.
     */
    final boolean isRecovering() {
        return this.recovering;
    }

    /**
     * True once the movie has played to its end; a replay does not clear it.
     */
    final boolean isRewardComplete() {
        return this.rewardComplete;
    }

    /**
     * The task runs at the first render, the impression.
     */
    final void setImpressionTask(@Nullable Runnable task) {
        this.impressionTask = task;
    }

    static {
        TAG2 = "com.elvovia.ad.dy";
    }

    interface ViewListener {
        void onViewAttached(ImageAdView view);
    }
}
