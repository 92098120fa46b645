/*
 * Plays a cached file's path through the platform MediaPlayer. Each listener setter wraps the
 * caller's listener in a platform callback that passes this object and sends any throwable to
 * ErrorReporter instead of propagating it. setOnErrorListener must come before setDataSource,
 * since open failures go straight to the stored error listener; preparation is asynchronous, so
 * the prepared listener signals readiness. Stall listeners are ignored and the info listener
 * declines every event.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

@TargetApi(14)
class SimpleMoviePlayer implements MoviePlayer {
    private static final String TAG = "com.elvovia.ad.cy";
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private MoviePlayer.OnErrorListener errorListener;

    SimpleMoviePlayer() {
        // Returning false tells MediaPlayer the info event was not handled.
        this.mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public final boolean onInfo(MediaPlayer androidMediaPlayer, int what, int extra) {
                return false;
            }
        });
    }

    @Override
    public final void setDataSource(CacheEntry source, @NonNull Surface surface) throws ExtractorException {
        try {
            File file = new File(source.filePath);
            file.setReadable(true, false);
            this.mediaPlayer.setDataSource(source.filePath);
        } catch (IOException e) {
            errorListener.onError(this, new ExtractorException("Cannot open data source", e));
            return;
        }
        this.mediaPlayer.setSurface(surface);
        this.mediaPlayer.prepareAsync();
    }

    @Override
    public final int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public final void pause() {
        this.mediaPlayer.pause();
    }

    @Override
    public final void start() {
        this.mediaPlayer.start();
    }

    @Override
    public final void stop() {
        this.mediaPlayer.setSurface(null);
        this.mediaPlayer.reset();
        this.mediaPlayer.release();
    }

    @Override
    public final boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }

    @Override
    public final void seekTo(int position, Runnable callback) {
        this.mediaPlayer.seekTo(position);
        callback.run();
    }

    @Override
    public final int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public final void setOnErrorListener(final OnErrorListener listener) {
        errorListener = listener;
        this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer androidMediaPlayer, int what, int extra) {
                try {
                    return listener.onError(SimpleMoviePlayer.this, new MediaPlayerException(what, extra));
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                    return false;
                }
            }
        });
    }

    @Override
    public final void setOnCompletionListener(final OnCompletionListener listener) {
        // Register a callback to be invoked when playback completes.
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mediaPlayer) {
                try {
                    listener.onCompletion(SimpleMoviePlayer.this);
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }
        });
    }

    @Override
    public final void setOnPreparedListener(final OnPreparedListener listener) {
        // Register a callback to be invoked when the media source is ready for playback.
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer androidMediaPlayer) {
                try {
                    listener.onPrepared(SimpleMoviePlayer.this);
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }
        });
    }

    @Override
    public final void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        // Register a callback to be invoked when a seek operation has been completed.
        this.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public final void onSeekComplete(MediaPlayer androidMediaPlayer) {
                try {
                    listener.onSeekComplete(SimpleMoviePlayer.this);
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }
        });
    }

    @Override
    public final void setOnMovieStallListener(MoviePlayer.OnMovieStallListener listener) {
        // totally do nothing
    }

    @Override
    public final void setSoundEnabled(boolean enabled) {
        float volume = enabled ? 1.0F : 0.0F;
        this.mediaPlayer.setVolume(volume, volume);
    }
}
