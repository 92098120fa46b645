/*
 * Plays a cached video ad inside a FrameLayout that stacks a cropping container, which holds a
 * TextureView and sometimes a still-frame ImageView, under a loading spinner. Attaching or showing
 * the view creates a TextureView if none exists. When its SurfaceTexture arrives, a Surface is
 * built and createPlayer opens a MoviePlayer on it; preparation then starts a 200 ms progress loop
 * on the main thread. start, pause and the player listeners move playState and targetState under
 * lock and report to the caller through handler interfaces held in atomic references. Destroying
 * the surface, losing window focus or reaching the end stops the player and tears down the
 * surface.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.AdResponse.Element.ElementKey;

import java.util.concurrent.atomic.AtomicReference;

class VideoPlayerView extends FrameLayout {

    /**
     * Called after the video plays to the end, once the player has been released and playState is
     * 5; getPosition then returns duration.
     */
    interface CompletionHandler {
        void onComplete(@NonNull VideoPlayerView videoPlayerView);
    }

    /**
     * Called by pause() whenever a player exists, after the lock is let go, even if the player was
     * not yet ready to pause.
     */
    interface PauseHandler {
        void onPause();
    }

    /**
     * Called from start() on each play after the first one since init, unless openPlayer came
     * before it; the first play fires RenderHandler instead.
     */
    interface StartHandler {
        void onStart(@NonNull VideoPlayerView videoPlayerView);
    }

    /**
     * Called from start() on the play that follows an openPlayer call, in place of StartHandler.
     */
    interface ReadyHandler {
        void onReady();
    }

    /**
     * Called on each progress tick, about every 200 ms while the loop runs, and again whenever
     * setSoundOn changes the sound setting.
     */
    interface FrameHandler {
        void onFrame(@NonNull VideoPlayerView videoPlayerView);
    }

    /**
     * Receives an error the player could not recover from, including a failed seek in
     * onPlayRequested and a failed open inside createPlayer.
     */
    interface ErrorHandler {
        void onError(ExtractorException error);
    }

    /**
     * Called once per init cycle, on the first successful start, when position is reset to 0.
     */
    interface RenderHandler {
        void onRender();
    }

    /**
     * Called when the TextureView or the captured thumbnail is clicked; listeners are only
     * attached when clickEnabled is true.
     */
    interface TapHandler {
        void onTapped();
    }

    /**
     * Describes a fixed crop: the video is laid out at videoWidth by videoHeight and shifted left
     * by cropX and up by cropY inside a container of viewWidth by viewHeight, so only that window
     * of the video shows. The constructor applies it.
     */
    static final class CropSpec {
        final int videoWidth;
        final int videoHeight;
        final int cropX;
        final int cropY;
        final int viewWidth;
        final int viewHeight;
        CropSpec(int videoWidth, int videoHeight, int cropX, int cropY, int viewWidth, int viewHeight) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.cropX = cropX;
            this.cropY = cropY;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
        }
    }

    // タグ
    static final String TAG = VideoPlayerView.class.toString();

    private final Context context;
    /**
     * cacheStore, eventDispatcher and playerOptions are passed only to CodecMoviePlayer;
     * dataSource is given to every player as the source to open.
     */
    final AdCacheStore cacheStore;
    final EventDispatcher eventDispatcher;
    /**
     * Reference dimensions for the videoSize region in onMeasure; its width and height are the
     * divisors for the negative margins.
     */
    private final AdSize adSize;
    final CacheEntry dataSource;
    final AdConfig.ImpressionConfig playerOptions;
    /**
     * When false, createClickListener returns null and neither the TextureView nor the thumbnail
     * gets a click listener.
     */
    private final boolean clickEnabled;

    /* 再生ステータス: -1=エラー, 0=アイドル, 1=オープン済み, 2=準備完了, 3=再生中, 4=一時停止, 5=再生完了 */
    int playState;
    /**
     * State last asked for by start, pause, preparation or an error; start treats 0 as a sign that
     * the surface and player must be rebuilt before playing.
     */
    int targetState;

    /* メインのUIスレッドのハンドラ */
    final Handler mainHandler;

    /**
     * Holds the TextureView and any thumbnail, all laid out with containerParams; negative margins
     * on those children shift the video so the container shows only part of it.
     */
    private final FrameLayout container;
    /**
     * Only created and registered on API 24 and above; gaining focus rebuilds the surface, losing
     * it tears everything down via releaseAll.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    private final boolean customLayout;
    /**
     * One LayoutParams object shared by every child of container, so a change here resizes the
     * TextureView and thumbnail together once onMeasure reapplies it.
     */
    private final FrameLayout.LayoutParams containerParams;

    /**
     * When true, the next play request on a ready player first seeks to position; init sets it,
     * reset sets it if the video was playing or paused, and onPlayRequested clears it before
     * seeking.
     */
    boolean playWhenReady;
    /**
     * duration comes from the player at preparation; position is the last known playback position,
     * refreshed by getPosition and the progress loop, and is where playback seeks back to after a
     * rebuild.
     */
    int duration;
    int position;
    /* サウンドはオン、オフのどっちか */
    private boolean soundOn = true;
    // 最終のサイズ
    private int lastWidthSpec;
    /**
     * The last measure specs seen by onMeasure; containerParams is recomputed only when a spec
     * differs or layoutDirty is set.
     */
    private int lastHeightSpec;

    /**
     * True while a progress tick is queued on mainHandler; each tick clears it first and sets it
     * again when reposting, so a second preparation does not start a parallel loop.
     */
    boolean progressPosted = false;
    /**
     * Set while the player reports a stall, together with showing the spinner; start clears it.
     */
    boolean stalled = false;
    // ビュー部分
    @Nullable
    TextureView textureView;
    /**
     * The TextureView set aside by the last releasePlayer; it stays in the container until the
     * next releasePlayer removes it 600 ms later, or releaseAll removes it at once.
     */
    @Nullable
    private TextureView oldTextureView;
    @Nullable
    Surface surface;
    /**
     * Scratch rectangle reused by isHalfVisible on each check.
     */
    private final Rect visibleRect = new Rect();

    // エラー時ののリトライ回数
    int errorRetries = 3;
    /**
     * errorRetries limits how many times the -38 error rebuilds the player, and surfaceRetries how
     * many progress ticks may still be queued after the TextureView is gone; both go back to 3 on
     * any tick that finds the video playing.
     */
    int surfaceRetries = 3;

    /**
     * True while a seek started by onPlayRequested is in flight; play requests made meanwhile are
     * dropped until the seek callback, pause or reset clears it.
     */
    private boolean seeking;
    /**
     * Region of the ad as x, y, width and height in adSize units, to be scaled to fill the view;
     * null means the video fills the measured size.
     */
    @Nullable
    private ElementKey videoSize = null;
    /**
     * Still image of the last frame, shown over the video after pause or completion; start removes
     * it once playback runs again.
     */
    @Nullable
    private ImageView thumbnailView;
    /**
     * Forces onMeasure to recompute containerParams even when the specs are unchanged; set by
     * setVideoSize.
     */
    private boolean layoutDirty = false;
    // player
    @Nullable
    MoviePlayer player;
    // 開始時のフラグ
    private boolean restartPending;
    /**
     * restartPending stays false until the first play after init; preparing is set by openPlayer
     * and consumed by the next start to fire ReadyHandler.
     */
    private boolean preparing;
    /**
     * Set when playback completes; it stops createSurface from building a new TextureView and
     * makes getPosition return duration, until init clears it.
     */
    boolean released;

    final AtomicReference<Object> userTag = new AtomicReference<>();
    /**
     * Guards player, surface, the texture views and the state fields; most handler callbacks are
     * invoked after it is let go.
     */
    final Object lock = new Object();

    // UI系
    LoadingSpinnerView spinner;
    /**
     * Each handler sits in an AtomicReference so it can be swapped from any thread; every event
     * reads the current value and does nothing when it is null.
     */
    private final AtomicReference<RenderHandler> renderHandlerRef = new AtomicReference<>();
    final AtomicReference<CompletionHandler> completionHandlerRef = new AtomicReference<>();
    final AtomicReference<PauseHandler> pauseHandlerRef = new AtomicReference<>();
    final AtomicReference<StartHandler> startHandlerRef = new AtomicReference<>();
    final AtomicReference<ReadyHandler> readyHandlerRef = new AtomicReference<>();
    final AtomicReference<FrameHandler> frameHandlerRef = new AtomicReference<>();
    final AtomicReference<ErrorHandler> errorHandlerRef = new AtomicReference<>();
    final AtomicReference<TapHandler> tapHandlerRef = new AtomicReference<>();

    /**
     * Asks for playback by setting targetState to 3. If nothing was ever opened or the TextureView
     * is gone, it only starts building the surface and player and returns, so playing then takes a
     * later start call once the player is ready. Otherwise a ready, idle player starts through
     * onPlayRequested, which first seeks back to position when one is owed.
     */
    final void start() {
        boolean needRenew;
        synchronized (lock) {
            needRenew = targetState == 0 || textureView == null;
            targetState = 3;
        }
        if (needRenew) {
            createSurface(null);
            return;
        }
        synchronized (lock) {
            if (player == null)
                return;
            // Nothing happens while the player is still opening (playState 0 or 1), has failed, or
            // is already playing.
            if (!isReady() || player.isPlaying()) {
                return;
            }

            // Runs at once, still inside the lock, when no seek is owed, or from the seek callback
            // once the seek to position completes.
            onPlayRequested(new Runnable() { public final void run() {
                player.start();

                // サムネイルがあれば消す、動画に置き換わる
                ViewUtils.removeFromParent(thumbnailView);
                thumbnailView = null;

                playState = 3;
                setKeepScreenOn(true);
                stalled = false;
                spinner.setVisibility(View.GONE);

                boolean doRestart = false;
                boolean doStart = false;
                boolean doReady = false;

                // Which handler fires: the first play since init resets position and fires
                // RenderHandler; later plays fire StartHandler; a play after openPlayer fires
                // ReadyHandler instead of StartHandler. Example: init, start, pause, start gives
                // RenderHandler, then StartHandler.
                if (!restartPending) {
                    restartPending = true;
                    // 0にリセット
                    position = 0;
                    doRestart = true;
                } else {
                    doStart = true;
                }
                if (preparing) {
                    preparing = false;
                    doReady = true;
                    doStart = false;
                }

                if (doRestart) {
                    // 再生開始した
                    RenderHandler h = renderHandlerRef.get();
                    if (h != null) {
                        h.onRender();
                    }
                }

                if (doStart) {
                    // 再生開始した
                    StartHandler h = startHandlerRef.get();
                    if (h != null) {
                        h.onStart(VideoPlayerView.this);
                    }
                }

                if (doReady) {
                    // 再生準備ができた
                    ReadyHandler h = readyHandlerRef.get();
                    if (h != null) {
                        h.onReady();
                    }
                }
            } });
        }
    }

    final boolean isSoundOn() {
        synchronized (lock) {
            return soundOn;
        }
    }

    // サムネイルを設置する
    final void captureThumbnail() {
        // getBitmap returns null when the TextureView has no usable surface, and then no thumbnail
        // is added.
        TextureView view = textureView;
        Bitmap bitmap = view != null ? view.getBitmap() : null;

        // Only one thumbnail exists at a time; a capture while one is shown keeps the older frame.
        if (bitmap != null && thumbnailView == null) {
            thumbnailView = new ImageView(context);
            thumbnailView.setImageBitmap(bitmap);

            View.OnClickListener clickListener = createClickListener();
            if (clickListener != null) {
                thumbnailView.setOnClickListener(clickListener);
            }

            // Added after the TextureView with the same containerParams, so it covers the video
            // exactly and follows the same crop.
            container.addView(thumbnailView, containerParams);
        }
    }

    final boolean isPrepared() {
        synchronized (lock) {
            return (player != null) && (playState == 1);
        }
    }

    /**
     * Adds a TextureView to the container when none exists and playback has not completed; the
     * rest happens in its listener once a SurfaceTexture is handed over. andThen is passed to
     * createPlayer and runs after preparation. Calls made while a TextureView already exists add
     * nothing, so the attach, visibility and focus callbacks can all call this.
     */
    final void createSurface(@Nullable final Runnable andThen) {
        final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
            private final String tag = TextureView.SurfaceTextureListener.class.toString();

            public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                try {
                    synchronized (lock) {
                        // The Surface wraps the new SurfaceTexture; createPlayer does nothing
                        // without it.
                        surface = new Surface(surfaceTexture);
                    }
                    createPlayer(andThen);
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }

            public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                try {
                    final TextureView remove;
                    // reset stops the player and releases the Surface before the TextureView
                    // reference is dropped; the view itself is removed later through a post to the
                    // main thread.
                    synchronized (lock) {
                        reset();
                        remove = textureView;
                        textureView = null;
                    }
                    mainHandler.post(new SafeTask() {
                        final void execute() {
                            ViewUtils.removeFromParent(remove);
                        }
                    });
                    // Returning true tells the TextureView to release the SurfaceTexture itself.
                    return true;
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                    return true;
                }
            }

            public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        };

        synchronized (lock) {
            // released blocks a rebuild after completion, so the captured thumbnail stays until
            // init runs.
            if (textureView == null && !released) {
                textureView = new TextureView(context);
                textureView.setSurfaceTextureListener(surfaceListener);
                View.OnClickListener clickListener = createClickListener();
                if (clickListener != null) {
                    textureView.setOnClickListener(clickListener);
                }

                container.addView(textureView, containerParams);
            }
        }
    }

    // サーフェスがあればプレーヤーを作成してデータソースを開く
    private void createPlayer(@Nullable final Runnable andThen) {
        // Builds a fresh MoviePlayer bound to the current surface and opens dataSource, replacing
        // any player held; with no surface nothing changes. The error listener re-enters this
        // method to retry.
        if (surface != null) {

            // 準備完了
            final MoviePlayer.OnPreparedListener preparedListener = new MoviePlayer.OnPreparedListener() { public final void onPrepared(MoviePlayer mp) {
                try {
                    // Preparation stores the duration, marks the player ready (2), starts the
                    // progress loop if none is queued, then runs andThen; onPlayRequested runs
                    // this block straight away unless the player already counts as ready.
                    duration = mp.getDuration();
                    onPlayRequested(new Runnable() { public final void run() {
                        playState = 2;
                        targetState = 2;
                        userTag.get();

                        // One tick of the progress loop: resets both retry counters while playing,
                        // saves a positive position, notifies FrameHandler, and reposts itself 200
                        // ms later while the TextureView exists or surfaceRetries remains.
                        // Example: once the TextureView is gone, surfaceRetries 3 lets three more
                        // ticks be queued (3, 2, 1 pass; 0 fails), so the loop ends about 600 ms
                        // later.
                        final SafeTask progressRunnable = new SafeTask() {
                            final void execute() {
                                boolean callPause = false;
                                synchronized (lock) {
                                    progressPosted = false;
                                    callPause = isPlayingNow();
                                }
                                if (callPause) {
                                    synchronized (lock) {
                                        errorRetries = 3;
                                        surfaceRetries = 3;
                                    }
                                }
                                int pos = getPosition();
                                // A zero reading does not overwrite the saved position that a
                                // rebuild seeks back to.
                                if (pos > 0) {
                                    position = pos;
                                }

                                FrameHandler h = frameHandlerRef.get();
                                if (h != null) {
                                    h.onFrame(VideoPlayerView.this);
                                }

                                synchronized (lock) {
                                    if (hasSurfaceOrRetries() && !progressPosted) {
                                        progressPosted = true;
                                        mainHandler.postDelayed(this, 200);
                                    }
                                }
                            }
                        };

                        boolean pendingPost = false;
                        synchronized (lock) {
                            // The loop starts only when no tick is queued, so repeated
                            // preparations share one loop.
                            pendingPost = !progressPosted;
                        }

                        if (pendingPost) {
                            // Runs the first tick now; later ticks are posted by the tick itself.
                            progressRunnable.run();
                        }

                        if (andThen != null) {
                            andThen.run();
                        }
                    } });
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            } };

            // Completion marks the video done (5) and released, freezes the last frame as a
            // thumbnail before releasePlayer drops the surface, then notifies CompletionHandler
            // outside the lock.
            final MoviePlayer.OnCompletionListener completionListener = new MoviePlayer.OnCompletionListener() { public final void onCompletion(MoviePlayer mp) {
                try {
                    synchronized (lock) {
                        playState = 5;
                        targetState = 5;
                        released = true;

                        // ここでthumbnailを取る
                        captureThumbnail();

                        releasePlayer();
                    }
                    // ユーザ側に通知
                    CompletionHandler h = completionHandlerRef.get();
                    if (h != null) {
                        h.onComplete(VideoPlayerView.this);
                    }
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            } };

            final MoviePlayer.OnSeekCompleteListener seekCompleteListener = new MoviePlayer.OnSeekCompleteListener() {
                public final void onSeekComplete(MoviePlayer mp) {
                }
            };

            // Error -38 with extra 0 is retried by stopping and rebuilding the player on the same
            // surface, at most errorRetries times: from 3, the post-decrement allows retries at 3,
            // 2 and 1 and refuses at 0. Any other error, or a refused retry, sets both states to
            // -1 and goes to ErrorHandler. Every path returns true, so the player treats the error
            // as handled.
            final MoviePlayer.OnErrorListener errorListener = new MoviePlayer.OnErrorListener() { public final boolean onError(MoviePlayer mp, ExtractorException exc) {
                try {
                    // what=-38, extra=0 のエラーはプレーヤーを作り直して再試行する
                    if (exc instanceof MediaPlayerException && ((MediaPlayerException) exc).what == -38 && ((MediaPlayerException) exc).extra == 0) {
                        mp.stop();
                        boolean retry = false;
                        synchronized (lock) {
                            if (errorRetries-- > 0) {
                                retry = true;
                            }
                        }

                        if (retry) {
                            createPlayer(null);
                            return true;
                        }
                    }
                    synchronized (lock) {
                        playState = -1;
                        targetState = -1;
                    }
                    ErrorHandler h = errorHandlerRef.get();
                    if (h != null) {
                        h.onError(exc);
                    }
                    return true;
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                    return true;
                }
            } };

            // Stalls only toggle the spinner and the stalled flag; playState is left as it is.
            final MoviePlayer.OnMovieStallListener stallListener = new MoviePlayer.OnMovieStallListener() {
                public final void onMovieStall(MoviePlayer mp) {
                    stalled = true;
                    spinner.setVisibility(View.VISIBLE);
                }

                public final void onMovieStallResume(MoviePlayer mp) {
                    stalled = false;
                    spinner.setVisibility(View.GONE);
                }
            };

            synchronized (lock) {
                try {
                    // プレーヤーを作り直す
                    player = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && playerOptions.enabled) ? new CodecMoviePlayer(playerOptions, eventDispatcher, cacheStore) : new SimpleMoviePlayer();

                    // Sound is applied before opening, so a rebuilt player keeps the current mute
                    // setting.
                    applySoundSetting();

                    player.setOnPreparedListener(preparedListener);
                    player.setOnCompletionListener(completionListener);
                    player.setOnSeekCompleteListener(seekCompleteListener);
                    player.setOnErrorListener(errorListener);
                    player.setOnMovieStallListener(stallListener);

                    // setDataSource gets the Surface to draw into; playState 1 marks the player
                    // opened and waiting for onPrepared.
                    player.setDataSource(dataSource, surface);
                    playState = 1;
                } catch (ExtractorException e) {
                    playState = -1;
                    targetState = -1;
                    errorListener.onError(player, e);
                } catch (IllegalArgumentException e) {
                    playState = -1;
                    targetState = -1;
                    errorListener.onError(player, new ExtractorException("Cannot open data source", e));
                }
            }
        }
    }

    final boolean isVisibleOnScreen() {
        synchronized (lock) {
            return ViewUtils.isOnScreen(context, VideoPlayerView.this);
        }
    }

    final boolean isHalfVisible() {
        synchronized (lock) {
            // Half the container's area is the threshold; for a 320 by 180 container, 28800 pixels
            // must be visible.
            int minimumArea = container.getWidth() * container.getHeight() / 2;
            return ViewUtils.isAreaVisible(container, visibleRect, minimumArea);
        }
    }

    /**
     * After completion it reports duration; while playing it queries the player and caches the
     * answer; otherwise it returns the cached position, so a paused or rebuilt player still
     * reports where playback stopped.
     */
    final int getPosition() {
        synchronized (lock) {
            if (released) {
                return duration;
            } else if (playState != -1 && player != null && player.isPlaying()) {
                return position = player.getCurrentPosition();
            } else {
                return position;
            }
        }
    }

    /**
     * Reopens dataSource on the current player and surface and marks preparing, so the next start
     * fires ReadyHandler; with no player or surface it falls back to createSurface. Failures here
     * set both states to -1 and clear preparing without calling ErrorHandler.
     */
    final void openPlayer() {
        if (player == null || surface == null) {
            createSurface(null);
        } else {
            synchronized (lock) {
                try {
                    preparing = true;
                    player.setDataSource(dataSource, surface);
                    playState = 1;
                } catch (IllegalArgumentException e) {
                    playState = -1;
                    targetState = -1;
                    preparing = false;
                } catch (ExtractorException e) {
                    playState = -1;
                    targetState = -1;
                    preparing = false;
                }
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) { // 表示されたら
            try {
                // Rebuilds the TextureView if a destroy or release dropped it; when one exists
                // this adds nothing.
                createSurface(null);
            } catch (Throwable e) {
                ErrorReporter.reportError(e);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) { // 表示されたら
            try {
                // Same rebuild as for window visibility, triggered when this view or an ancestor
                // becomes visible.
                createSurface(null);
            } catch (Throwable e) {
                ErrorReporter.reportError(e);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            createSurface(null);
            // The focus listener exists only on API 24 and above, matching the check in the
            // constructor.
            if (Build.VERSION.SDK_INT >= 24) {
                getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
            }
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!customLayout) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        try {
            // containerParams is recomputed only when the measure specs change or setVideoSize
            // marked the layout dirty, then pushed to every container child; the view's own
            // measuring follows in every case, even after a reported error.
            if (lastWidthSpec != widthMeasureSpec || lastHeightSpec != heightMeasureSpec || layoutDirty) {
                lastWidthSpec = widthMeasureSpec;
                lastHeightSpec = heightMeasureSpec;
                layoutDirty = false;
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                if (customLayout) {
                    if (videoSize == null) {
                        // With no region, the content fills the measured size at the origin; right
                        // and bottom margins from a CropSpec stay as they were. Example: 640 by
                        // 360 specs give a 640 by 360 child at 0, 0.
                        containerParams.width = widthSize;
                        containerParams.height = heightSize;
                        containerParams.topMargin = 0;
                        containerParams.leftMargin = 0;
                    } else {
                        // Scales the content so the videoSize region (first, second = x, y;
                        // third, fourth = width, height) fills the view, then shifts it to that
                        // region's origin. Example: adSize.width 320, widthSize
                        // 640, videoSize width 160 give width 1280, and leftMargin is
                        // -(1280*x/320) = -4x. A zero videoSize width or height throws
                        // ArithmeticException, which is reported below.
                        containerParams.width = adSize.width * widthSize / videoSize.third;
                        containerParams.height = adSize.height * heightSize / videoSize.fourth;
                        containerParams.topMargin = -(containerParams.height * videoSize.second / adSize.height);
                        containerParams.leftMargin = -(containerParams.width * videoSize.first / adSize.width);
                    }

                    // setLayoutParams is called on each child so the TextureView and any thumbnail
                    // take the new size together.
                    for (int i = 0; i < container.getChildCount(); i++) {
                        View child = container.getChildAt(i);
                        child.setLayoutParams(containerParams);
                    }
                }
            }
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Builds the view tree, the cropping container first and then the spinner over it, and finally
     * lets init set the idle state. No TextureView is created here; that waits for attach,
     * visibility or focus.
     */
    VideoPlayerView(Context context, AdCacheStore cacheStore, EventDispatcher eventDispatcher, AdSize adSize, CacheEntry item, AdConfig.ImpressionConfig impressionConfig, @Nullable final CropSpec cropSpec, boolean clickEnabled) {
        super(context);
        this.context = context;
        this.cacheStore = cacheStore;
        this.eventDispatcher = eventDispatcher;
        this.adSize = adSize;
        this.dataSource = item;
        this.playerOptions = impressionConfig;

        this.container = new FrameLayout(context);
        if (Build.VERSION.SDK_INT >= 24) {
            this.focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                public final void onWindowFocusChanged(boolean hasFocus) {
                    try {
                        if (hasFocus) {
                            createSurface(null);
                        } else {
                            releaseAll();
                        }
                    } catch (Throwable e) {
                        ErrorReporter.reportError(e);
                    }
                }
            };
        } else {
            this.focusListener = null;
        }

        // Without a CropSpec the container fills this view and its children are 0 by 0 until
        // onMeasure sizes them. With one, the child takes the full video size and is shifted;
        // example: video 1280 by 720, crop 160, 90 and view 960 by 540 place the child at -160,
        // -90, so the view shows columns 160 to 1119 and rows 90 to 629, with right margin 1120
        // and bottom margin 630.
        if (cropSpec == null) {
            addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            this.containerParams = new FrameLayout.LayoutParams(0, 0);
        } else {
            addView(container, new FrameLayout.LayoutParams(cropSpec.viewWidth, cropSpec.viewHeight));
            this.containerParams = new FrameLayout.LayoutParams(cropSpec.videoWidth, cropSpec.videoHeight);
            containerParams.leftMargin = -cropSpec.cropX;
            containerParams.topMargin = -cropSpec.cropY;
            containerParams.rightMargin = cropSpec.videoWidth - cropSpec.cropX;
            containerParams.bottomMargin = cropSpec.videoHeight - cropSpec.cropY;
        }
        this.customLayout = true;

        this.spinner = new LoadingSpinnerView(context);
        // Added after the container so it draws over the video; hidden until a stall.
        addView(spinner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.spinner.setVisibility(View.GONE);

        this.mainHandler = new Handler(Looper.getMainLooper());
        this.clickEnabled = clickEnabled;

        // init runs last, with no player yet, to set the idle state and playWhenReady.
        init();
    }

    /**
     * With no player, the setting waits in soundOn and createPlayer applies it to the next one.
     */
    private void applySoundSetting() {
        if (player != null) {
            player.setSoundEnabled(soundOn);
        }
    }

    private void releasePlayer() {
        // Stops and drops the player, releases the Surface, and sets the current TextureView aside
        // as oldTextureView instead of removing it, so its last frame or a thumbnail stays
        // visible; the one set aside by the previous call is removed 600 ms later on the main
        // thread. With textureView null, the next createSurface builds a fresh view. Every caller
        // shown holds the lock.
        setKeepScreenOn(false);
        if (player != null) {
            player.stop();
            player = null;
        }
        if (oldTextureView != null) {
            // Clearing the listener first keeps that old view's destroy callback from running
            // reset on the current player.
            oldTextureView.setSurfaceTextureListener(null);
            final TextureView remove = oldTextureView;
            mainHandler.postDelayed(new SafeTask() {
                final void execute() {
                    ViewUtils.removeFromParent(remove);
                }
            }, 600);
        }

        oldTextureView = textureView;
        textureView = null;

        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * True only when isReady holds and the player reports it is playing.
     */
    private boolean isPlayingNow() {
        return player != null && isReady() && player.isPlaying();
    }

    /**
     * Ready means a player and a surface exist and playState is 2 through 5; 0, 1 and -1 are not
     * ready.
     */
    private boolean isReady() {
        return player != null && surface != null && playState != -1 && playState != 0 && playState != 1;
    }

    /**
     * Each call without a TextureView uses up one of surfaceRetries, so the progress loop calls it
     * once per tick.
     */
    private boolean hasSurfaceOrRetries() {
        synchronized (lock) {
            return textureView != null || surfaceRetries-- > 0;
        }
    }

    private void reset() {
        // Remembers a playing or paused video so the next play seeks back to position on the new
        // player.
        playWhenReady = playWhenReady || playState == 3 || playState == 4;
        seeking = false;
        // Pausing first captures the current frame as a thumbnail and notifies PauseHandler, here
        // while the lock is held.
        if (isPlayingNow()) {
            pause();
        }
        if (player != null) {
            player.stop();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // State 0 makes the next start() rebuild the surface and player instead of resuming.
        playState = 0;
        targetState = 0;
    }

    /**
     * Stops playback as a surface destroy does, then removes both TextureViews at once instead of
     * posting; its callers, the focus listener and onDetachedFromWindow, run on the main thread.
     * Any thumbnail stays.
     */
    private void releaseAll() {
        synchronized (lock) {
            reset();
            if (textureView != null) {
                final TextureView view = textureView;
                textureView = null;
                ViewUtils.removeFromParent(view);
            }
            if (oldTextureView != null) {
                final TextureView view = oldTextureView;
                oldTextureView = null;
                ViewUtils.removeFromParent(view);
            }
        }
    }

    @Nullable
    private View.OnClickListener createClickListener() {
        // Each call returns a new listener that reads tapHandlerRef at click time, so a handler
        // set later still applies to views built earlier.
        if (!clickEnabled) {
            return null;
        }
        return new View.OnClickListener() {
            public final void onClick(View v) {
                try {
                    TapHandler h = tapHandlerRef.get();
                    if (h != null) {
                        h.onTapped();
                    }
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }
        };
    }

    /**
     * Stores a new crop region and marks the layout dirty only when it differs from the current
     * one; two nulls or equal regions change nothing. The new region takes effect at the next
     * measure pass.
     */
    final void setVideoSize(@Nullable ElementKey videoSize) {
        if (!customLayout) {
            return;
        }
        synchronized (lock) {
            // 以前と同じ場合には処理を省略する
            if (videoSize != null || this.videoSize != null) { // どちらかが有効
                if (videoSize == null || (!videoSize.equals(this.videoSize))) {// 以前と異なる
                    layoutDirty = true;
                    this.videoSize = videoSize;
                }
            }
        }
    }

    void setRenderHandler(RenderHandler handler) {
        renderHandlerRef.set(handler);
    }

    /**
     * Gate for every play action. While a seek is in flight the request is dropped and its andThen
     * does not run. If the player is not ready or no seek is owed, andThen runs at once on the
     * calling thread. Otherwise playWhenReady is used up and andThen runs from the seek callback
     * once the player reaches position.
     */
    final void onPlayRequested(final Runnable andThen) {
        if (seeking) {
            return;
        }
        if (!isReady() || !playWhenReady || player == null) {
            andThen.run();
            return;
        }
        playWhenReady = false;
        seeking = true;
        try {
            player.seekTo(position, new SafeTask() {
                final void execute() {
                    seeking = false;
                    andThen.run();
                }
            });
        } catch (ExtractorException e) {
            // 失敗したので、状態を修正して戻す
            synchronized (lock) {
                playState = -1;
                targetState = -1;
            }
            ErrorHandler h = errorHandlerRef.get();
            if (h != null) {
                h.onError(e);
            }
        }
    }

    /**
     * The new setting reaches the current player now and any later player through createPlayer;
     * FrameHandler is then called outside the lock.
     */
    final void setSoundOn(boolean soundOn) {
        synchronized (lock) {
            this.soundOn = soundOn;
            applySoundSetting();
        }
        FrameHandler h = frameHandlerRef.get();
        if (h != null) {
            h.onFrame(this);
        }
    }

    /**
     * With no player nothing changes and PauseHandler is not called. Otherwise targetState becomes
     * 4 even before the player is ready; only a ready player is actually paused, captured as a
     * thumbnail and moved to playState 4.
     */
    final void pause() {
        synchronized (lock) {
            if (player == null) {
                return;
            }
            seeking = false;
            if (isReady()) {
                player.pause();
                // サムネイルを表示する
                captureThumbnail();
                playState = 4;
            }
            targetState = 4;
            setKeepScreenOn(false);
        }
        PauseHandler h = pauseHandlerRef.get();
        if (h != null) {
            h.onPause();
        }
    }

    /**
     * Returns the view to its first-play state: any player is released and the TextureView set
     * aside, completion is forgotten, and position 0 with playWhenReady set makes the next ready
     * start seek to the beginning and fire RenderHandler.
     */
    protected final void init() {
        synchronized (lock) {
            releasePlayer();
            playState = 0;
            targetState = 0;
            restartPending = false;
            released = false;
            playWhenReady = true;
            position = 0;
        }
    }

    /**
     * Drops player and surface without changing playState or targetState and without calling any
     * handler.
     */
    final void releaseQuietly() {
        synchronized (lock) {
            releasePlayer();
        }
    }

    final boolean isPlayingState() {
        synchronized (lock) {
            return isPlayingNow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Teardown and listener removal happen only on API 24 and above, the same range where the
        // focus listener was added.
        super.onDetachedFromWindow();
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                releaseAll();
                getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
            }
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
    }

    /**
     * Reports restartPending: true once the first play since init has run.
     */
    final boolean isFlagged() {
        synchronized (lock) {
            return restartPending;
        }
    }

    final boolean isReleased() {
        synchronized (lock) {
            return released;
        }
    }

    protected final boolean isPlayerReady() {
        synchronized (lock) {
            return isReady();
        }
    }

    @Nullable
    final MoviePlayer getPlayer() {
        synchronized (lock) {
            return player;
        }
    }
}
