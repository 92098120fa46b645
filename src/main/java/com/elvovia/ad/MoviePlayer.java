/*
 * Contract for a video player that plays a cached entry onto a Surface. It is driven by start,
 * pause, stop and seekTo, and it reports preparation, completion, errors, stalls and seek
 * completion through the listeners set on it. setDataSource takes a CacheEntry and a Surface, and
 * both it and seekTo may throw ExtractorException.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.view.Surface;

interface MoviePlayer {

    interface OnPreparedListener {
        void onPrepared(MoviePlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(MoviePlayer mp);
    }

    interface OnErrorListener {
        boolean onError(MoviePlayer mp, ExtractorException exception);
    }

    /**
     * Stall and resume are reported in pairs on one listener.
     */
    interface OnMovieStallListener {
        void onMovieStall(MoviePlayer mp);

        void onMovieStallResume(MoviePlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(MoviePlayer mp);
    }

    void start();
    /**
     * onSeekDone runs once the seek is done (SimpleMoviePlayer: once it is asked for).
     */
    void seekTo(int pos, Runnable onSeekDone) throws ExtractorException;
    void setOnCompletionListener(OnCompletionListener onCompletionListener);
    void setOnErrorListener(OnErrorListener onErrorListener);
    void setOnMovieStallListener(OnMovieStallListener onMovieStallListener);
    void setOnPreparedListener(OnPreparedListener onPreparedListener);
    void setOnSeekCompleteListener(OnSeekCompleteListener onSeekCompleteListener);
    /**
     * The Surface receives the decoded frames of the cached file.
     */
    void setDataSource(@NonNull CacheEntry cacheEntry, @NonNull Surface surface) throws ExtractorException;
    void setSoundEnabled(boolean enabled);
    void pause();
    void stop();
    boolean isPlaying();
    int getCurrentPosition();
    int getDuration();
}
