package com.elvovia.ad;

import android.animation.TimeAnimator;
import android.support.annotation.Nullable;

/**
 * States shared between various playback controlling functions.
 */
final class PlayerState {
     /**
      * Starts false, so audio stays off until setSoundEnabled(true). paused also starts false; the
      * constructor only resets stalled and seeking.
      */
     boolean audioEnabled;
     @Nullable
     MoviePlayer.OnPreparedListener preparedListener;
     @Nullable
     MoviePlayer.OnCompletionListener completionListener;
     @Nullable
     MoviePlayer.OnErrorListener errorListener;
     @Nullable
     MoviePlayer.OnMovieStallListener stallListener;
     @Nullable
     MoviePlayer.OnSeekCompleteListener seekCompleteListener;
     boolean stalled;
     boolean paused;
     public boolean seeking;
     TimeAnimator animator;

    PlayerState() {
        this.stalled = false;
        this.seeking = false;
    }
}
