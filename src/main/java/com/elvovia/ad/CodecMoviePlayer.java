/*
 * Plays a cached movie through three workers, an extractor plus audio and video decoder threads,
 * and keeps the playback flags in one PlayerState that is changed on the main thread.
 * setDataSource starts the workers and queues source setup; the track-format callback configures
 * each decoder, and the prepared listener fires once both the audio and video sides have reported.
 * start runs a TimeAnimator whose every frame queues a DrainOutputTask, which reports completion
 * or a stall that pauses, prefetches and resumes. Pause, seek and stall recovery use runWhenReady
 * to wait for both decoder threads before going on.
 */
package com.elvovia.ad;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(16)
class CodecMoviePlayer implements TimeAnimator.TimeListener, MoviePlayer {

    private static final String TAG = "com.elvovia.ad.cr";

    /**
     * Passed to the dispatcher and to each worker's constructor; the dispatcher calls it for any
     * throwable a queued consumer throws, and it turns every such throwable into an
     * ExtractorException for handleError.
     */
    private final Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        public final void uncaughtException(Thread t, Throwable e) {
            handleError(new ExtractorException("Uncaught exception", e));
        }
    };
    // Posts state updates to the main thread.
    final MainThreadDispatcher dispatcher = new MainThreadDispatcher(new PlayerState(), uncaughtHandler);
    /**
     * Receives the current dataSource with a MediaErrorType, for retryable extractor errors and
     * for every handleError call.
     */
    private final EventDispatcher eventReporter;
    @NonNull
    private CacheEntry dataSource;
    /**
     * Only timeoutMs is read here, to set how far past a stalled frame the prefetch waits.
     */
    final AdConfig.ImpressionConfig config;
    final MediaCodecExtractor extractor;
    final MediaCodecAudioThread audioPlayer;
    final MediaCodecVideoThread videoPlayer;
    /**
     * Given to the extractor. Each error hops to the main thread; only retryable types go to
     * eventReporter, but every type reaches the error listener as a fatal ExtractorException whose
     * message includes the type.
     */
    private final ErrorCallback eventListener = new ErrorCallback() {
        @Override
        public final void onError(final MediaErrorType error) {
            dispatcher.addListener(new com.elvovia.ad.Consumer<PlayerState>() {
                @Override
                public final void accept(final PlayerState state) {
                    if (error.retryable) {
                        eventReporter.dispatch(dataSource, error);
                    }
                    if (state.errorListener != null) {
                        state.errorListener.onError(CodecMoviePlayer.this, new ExtractorException("Fatal network or parser error " + String.valueOf(error), null));
                    }
                }
            });
        }
    };
    /**
     * The movie's length in ms, as the extractor's track-format callback passes it; -1 until then.
     * It is passed unchanged to every DrainOutputTask.
     */
    private int durationMs = -1;

    CodecMoviePlayer(@NonNull AdConfig.ImpressionConfig config, EventDispatcher eventReporter, AdCacheStore mediaStore) {
        this.config = config;
        this.eventReporter = eventReporter;
        // The extractor is built first because both decoder threads take it in their constructors.
        extractor = new MediaCodecExtractor(uncaughtHandler, mediaStore, eventListener);
        audioPlayer = new MediaCodecAudioThread(uncaughtHandler, extractor);
        videoPlayer = new MediaCodecVideoThread(uncaughtHandler, extractor);
        // The dispatcher is built without a handler, and addListener posts straight to it, so this
        // must be set before anything goes through the dispatcher.
        dispatcher.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void setDataSource(@Nullable CacheEntry dataSource, @NonNull final Surface surface) throws ExtractorException {
        this.dataSource = dataSource;
        try {
            extractor.start();
            audioPlayer.start();
            videoPlayer.start();

            // Needs two runs, one from the video branch and one from the audio branch. For a file
            // with video but no audio, the DecoderConfigureTask is handed the runnable for one run
            // and the audio else-branch supplies the other, so the prepared listener fires only
            // after video is configured.
            final Runnable preparedRunnable = runWhenReady(dispatcher, new Consumer<PlayerState>() {
                @Override
                public final void accept(final PlayerState state) {
                    if (state.preparedListener != null) {
                        state.preparedListener.onPrepared(CodecMoviePlayer.this);
                    }
                }
            });


            MediaCodecExtractor.TrackFormatCallback trackFormatCallback = new MediaCodecExtractor.TrackFormatCallback() {
                @Override
                public final void onTrackFormat(int durationMs, MediaFormat videoTrackFormat, MediaFormat audioTrackFormat) {
                    CodecMoviePlayer.this.durationMs = durationMs;
                    // start configuring video stuff.
                    if (videoTrackFormat != null) {
                        // configure the video decoder with the output surface.
                        videoPlayer.addListener(
                                new DecoderConfigureTask(
                                        videoPlayer, videoTrackFormat, errorHandler, surface, preparedRunnable));
                    } else {
                        // no video so do not configure. and run callback.
                        preparedRunnable.run();
                    }

                    // start configuring audio stuff.
                    if (audioTrackFormat != null) {
                        // configure audio decoder.
                        audioPlayer.addListener(
                                new AudioConfigureTask(
                                        audioPlayer, audioTrackFormat, errorHandler, preparedRunnable));
                    } else {
                        // no audio so run callback
                        preparedRunnable.run();
                    }

                }
            };
            // The initializer reads this.dataSource, so it must be queued after the field is
            // assigned above.
            extractor.addListener(
                    new SourceInitializer(
                            extractor, this.dataSource, trackFormatCallback));
        } catch (Throwable throwable) {
            handleError(new ExtractorException("Prepare failed", throwable));
        }
    }

    /**
     * Field initializers run before the constructor body, so this is set before setDataSource can
     * read it, whatever its position in the class.
     */
    private final Consumer<ExtractorException> errorHandler = new Consumer<ExtractorException>() {
        @Override
        public final void accept(ExtractorException e) {
            handleError(e);
        }
    };

    @Override
    public final void stop() {
        try {
            // Wait up to 5 seconds for the three worker threads to release their resources,
            // then quit the threads.
            final Object lock = new Object();
            // Reaches 3 once each of the three release tasks has run.
            final AtomicInteger counter = new AtomicInteger(0);
            final SafeTask onReleaseTask = new SafeTask() {
                @Override
                final void execute() {
                    synchronized (lock) {
                        // Only the third release notifies; the increment happens under the lock,
                        // so it cannot fall between the check and the wait below.
                        if (counter.incrementAndGet() >= 3) {
                            lock.notify();
                        }
                    }
                }
            };
            audioPlayer.postAtFront(
                    new AudioReleaseTask(audioPlayer, onReleaseTask));// 停止audio
            videoPlayer.postAtFront(
                    new ReleaseDecoderTask(videoPlayer, onReleaseTask));// 停止video
            extractor.postAtFront(
                    new ReleaseCallback(extractor, onReleaseTask));// 停止extract
            synchronized (lock) {
                // Testing under the same lock means a notify cannot happen between this check and
                // wait, so it is never missed; if all three releases are already done, no wait
                // happens.
                if (counter.get() < 3) {
                    try {
                        // A timeout or an interrupt ends the wait silently.
                        lock.wait(5000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            audioPlayer.quit();
            videoPlayer.quit();
            extractor.quit();
        } catch (Throwable throwable) {
            handleError(new ExtractorException("release error", throwable));
        }
    }

    @Override
    public final void start() {
        MainThreadDispatcher.assertMainThread();
        // Animator based playback -- on each animation frame, we pick frames
        // and render to output surface.
        dispatcher.addListener(new Consumer<PlayerState>() {
            @Override
            public final void accept(PlayerState state) {
                state.paused = false;
                if (state.seeking) {
                    // not start animation if currently in seeking state.
                    return;
                }
                if (state.stalled) {
                    return;
                }
                if (state.animator != null) {
                    // Ends any previous animator so that only one drives frame draining.
                    stopAnimator(state);
                }
                state.animator = new TimeAnimator();
                state.animator.setTimeListener(CodecMoviePlayer.this);
                state.animator.start();// 开启动画
                // Audio output starts only when sound is on; while muted the audio thread is left
                // idle.
                if (state.audioEnabled && isPlaying()) {
                    audioPlayer.addListener(new AudioStartOutputTask(audioPlayer));
                }
            }
        });
    }

    @Override
    public final void pause() {
        // false marks the player paused, and nothing extra runs once the decoders have synced.
        pauseAndRun(false, new EmptyRunnable());
    }

    @Override
    public final boolean isPlaying() {
        TimeAnimator animator = dispatcher.state.animator;
        return animator != null && animator.isRunning();
    }

    @Override
    public final void seekTo(final int timeMs, final Runnable callback) throws ExtractorException {
        // Captured at call time, before the queued pause stops the animator; doSeek restarts
        // playback only when this was true.
        final boolean savedIsPlaying = isPlaying();
        // The multiplication is done in long: 2,500,000 ms becomes 2,500,000,000 µs, which is past
        // the int range.
        final long timeUs = timeMs * 1000L;

        final Consumer<PlayerState> doSeek = new Consumer<PlayerState>() {
            @Override
            public final void accept(PlayerState playerState) {
                // Cleared before the listeners run, so the start() call below is not blocked by
                // the seeking check.
                playerState.seeking = false;
                if (playerState.seekCompleteListener != null) {
                    playerState.seekCompleteListener.onSeekComplete(CodecMoviePlayer.this);
                }
                callback.run();
                // Resumes only when playback was running at the call and pause() has not run
                // since; pauseAndRun(true) leaves paused as it was.
                if (!playerState.paused && savedIsPlaying) {
                    start();
                }
            }
        };

        dispatcher.addListener(new Consumer<PlayerState>() {
            @Override
            public final void accept(PlayerState playerState) {
                // Set before pausing, so a start() arriving during the seek only clears paused and
                // does not start the animator early.
                playerState.seeking = true;// 改变状态
                // true keeps a seek from marking the player paused.
                pauseAndRun(true, new SafeTask() {
                    @Override
                    public final void execute() {
                        extractor.addListener(new SeekCallback(extractor, timeUs,
                                new SafeTask() {
                                    @Override
                                    final void execute() {
                                        Runnable onSeekResetFinished = runWhenReady(dispatcher,
                                                doSeek);
                                        audioPlayer.flush(
                                                onSeekResetFinished);
                                        videoPlayer.feedInput(
                                                onSeekResetFinished);
                                    }
                                },
                                new MediaCodecExtractor.ExtractorTask() {
                                    @Override
                                    public final void execute(Consumer<SourceRef> consume) {
                                        Runnable onSeekFinished = runWhenReady(extractor, consume);
                                        audioPlayer.addListener(
                                                new AudioRunTask(audioPlayer,
                                                        onSeekFinished));
                                        videoPlayer.addListener(
                                                new FlushTask(
                                                        videoPlayer,
                                                        onSeekFinished, timeMs));
                                    }
                                }
                        ));
                    }
                });
            }
        });
    }

    /**
     * Pause the player and run the given task once both decoder threads have synced.
     *
     * @param updateState  if false, the player is marked as paused.
     * @param callableTask callback to be executed after completion.
     */
    private void pauseAndRun(final boolean updateState, final Runnable callableTask) {
        // Touches PlayerState directly, so it must run on the main thread.
        MainThreadDispatcher.assertMainThread();
        PlayerState playerState = dispatcher.state;// 获取player state
        stopAnimator(playerState);// 停止播放
        // paused is set only here and cleared only by start(). updateState true keeps the current
        // value, false forces it to true.
        playerState.paused = playerState.paused || !updateState;// 是否设置暂停
        // The task runs on the main thread only after both the video SyncPositionTask and the
        // audio flush have each run nextTask.
        final Runnable nextTask = runWhenReady(dispatcher, new Consumer<PlayerState>() {
            @Override
            public final void accept(PlayerState playerState) {
                callableTask.run();
            }
        });
        videoPlayer.addListener(
                new SyncPositionTask(videoPlayer, nextTask));
        audioPlayer.flush(nextTask);
    }

    private static void stopAnimator(PlayerState state) {
        // Ending and dropping the animator makes isPlaying return false from here on.
        if (state.animator != null) {
            state.animator.end();
            state.animator = null;
        }
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTimeMs, long deltaTimeMs) {
        MainThreadDispatcher.assertMainThread();
        videoPlayer.addListener(
                new DrainOutputTask(
                        videoPlayer, totalTimeMs,
                        new MediaCodecVideoThread.StopCallback() {
                            @Override
                            public final void onResult(final boolean stopped) {
                                // The animator is stopped in either case; only stopped == true
                                // fires the completion listener.
                                dispatcher.addListener(new com.elvovia.ad.Consumer<PlayerState>() {
                                    @Override
                                    public final void accept(PlayerState state) {
                                        stopAnimator(state);
                                        if (stopped && state.completionListener != null) {
                                            state.completionListener.onCompletion(CodecMoviePlayer.this);
                                        }
                                    }
                                });
                            }
                        },
                        durationMs,
                        new TimeListener() {
                            @Override
                            public final void onTick(long timeUs) {
                                // The tick time plus the timeout in µs: with the default 2000 ms
                                // and timeUs 5,000,000, the prefetch target is 7,000,000.
                                final long waitTimeUs = timeUs + config.timeoutMs * 1000;
                                dispatcher.addListener(
                                        new Consumer<PlayerState>() {
                                            @Override
                                            public final void accept(PlayerState playerState) {
                                                // Set first, so a start() during the prefetch only
                                                // clears paused; pauseAndRun(true) stops frames
                                                // without marking the player paused.
                                                playerState.stalled = true;
                                                pauseAndRun(true, new EmptyRunnable());
                                                if (playerState.stallListener != null) {
                                                    playerState.stallListener.onMovieStall(CodecMoviePlayer.this);
                                                }
                                                // The extractor prefetches up to waitTimeUs and
                                                // reports success or failure.
                                                extractor.addListener(new PrefetchCallback(extractor, new ReadCallback() {
                                                    public final void onSuccess() {
                                                        Consumer<PlayerState> switchUi = new Consumer<PlayerState>() {
                                                            @Override
                                                            public final void accept(PlayerState playerState) {
                                                                // Runs only after both the audio flush and the video
                                                                // feed have run startPlaybackCallback; playback
                                                                // resumes unless the user paused meanwhile.
                                                                playerState.stalled = false;
                                                                if (playerState.stallListener != null) {
                                                                    playerState.stallListener.onMovieStallResume(CodecMoviePlayer.this);
                                                                }
                                                                if (!playerState.paused) {
                                                                    start();
                                                                }
                                                            }
                                                        };
                                                        Runnable startPlaybackCallback = runWhenReady(
                                                                dispatcher,
                                                                switchUi);
                                                        audioPlayer.flush(
                                                                startPlaybackCallback);
                                                        videoPlayer.feedInput(
                                                                startPlaybackCallback);
                                                    }

                                                    // stalled stays true on this path, so later start()
                                                    // calls clear paused but return before making an
                                                    // animator.
                                                    public final void onFailure() {
                                                        // loading failed: still flush both decoders, but do not resume playback.
                                                        Consumer<PlayerState> doNothing = new Consumer<PlayerState>() {
                                                            @Override
                                                            public final void accept(PlayerState playerState) {
                                                            }
                                                        };
                                                        Runnable startPlaybackCallback = runWhenReady(
                                                                dispatcher,
                                                                doNothing);
                                                        audioPlayer.flush(
                                                                startPlaybackCallback);
                                                        videoPlayer.feedInput(
                                                                startPlaybackCallback);
                                                    }
                                                }, waitTimeUs));
                                            }
                                        }
                                );
                            }
                        }
                ));
    }


    @Override
    public final int getDuration() {
        return durationMs;
    }

    @Override
    public final int getCurrentPosition() {
        return (int) (videoPlayer.value.currentPositionMs);
    }

    @Override
    public final void setOnPreparedListener(OnPreparedListener listener) {
        MainThreadDispatcher.assertMainThread();
        dispatcher.state.preparedListener = listener;
    }

    @Override
    public final void setOnCompletionListener(OnCompletionListener listener) {
        MainThreadDispatcher.assertMainThread();
        dispatcher.state.completionListener = listener;
    }

    @Override
    public final void setOnErrorListener(OnErrorListener listener) {
        MainThreadDispatcher.assertMainThread();
        dispatcher.state.errorListener = listener;
    }

    @Override
    public final void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        MainThreadDispatcher.assertMainThread();
        dispatcher.state.seekCompleteListener = listener;
    }

    @Override
    public final void setSoundEnabled(final boolean enabled) {
        dispatcher.addListener(
                new Consumer<PlayerState>() {
                    @Override
                    public final void accept(PlayerState playerState) {
                        // 设置状态，但是不干涉线程。
                        playerState.audioEnabled = enabled;
                        if (playerState.audioEnabled) {
                            if (playerState.audioEnabled && isPlaying()) {
                                // Muted, no audio was read and its cursor stayed behind: line it up with the
                                // picture before the audio thread reads again.
                                final long positionUs = videoPlayer.value.currentPositionMs * 1000;
                                // The source is prepared at the video position in µs, for example
                                // 12,345 ms becomes 12,345,000; nothing happens if the extractor
                                // has no source.
                                extractor.addListener(new Consumer<SourceRef>() {
                                    @Override
                                    public final void accept(SourceRef sourceRef) {
                                        if (sourceRef.source != null) {
                                            sourceRef.source.prepare(positionUs);
                                        }
                                    }
                                });
                                audioPlayer.addListener(new AudioStartOutputTask(audioPlayer));
                            }
                        } else {
                            // Muting flushes audio, with nothing to run afterwards.
                            audioPlayer.flush(new EmptyRunnable());
                        }
                    }
                });
    }

    @Override
    public final void setOnMovieStallListener(OnMovieStallListener listener) {
        MainThreadDispatcher.assertMainThread();
        dispatcher.state.stallListener = listener;
    }

    /**
     * May be called from any worker through uncaughtHandler. It reports MOVIE_PLAYER_ERROR on the
     * calling thread, then gives the exception to the error listener on the main thread.
     */
    private void handleError(final ExtractorException e) {
        eventReporter.dispatch(dataSource, MediaErrorType.MOVIE_PLAYER_ERROR);
        dispatcher.addListener(new Consumer<PlayerState>() {
            @Override
            public final void accept(final PlayerState playerState) {
                if (playerState.errorListener != null) {
                    playerState.errorListener.onError(CodecMoviePlayer.this, e);
                }
            }
        });
    }

    // The returned runnable hands the consumer to the callback on its second run.
    static <T> Runnable runWhenReady(final Callback<T> callback,
                                     final Consumer<T> when) {
        // The first run takes it to 1, the second to 0 and queues when; any further run goes
        // negative and does nothing.
        final AtomicInteger triggerCount = new AtomicInteger(2);
        return new SafeTask() {
            @Override
            public final void execute() {
                if (triggerCount.decrementAndGet() == 0) {
                    callback.addListener(when);
                }
            }
        };
    }
}
