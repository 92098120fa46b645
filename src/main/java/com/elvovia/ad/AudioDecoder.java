package com.elvovia.ad;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.support.annotation.Nullable;

final class AudioDecoder {
    /**
     * Null until a codec is assigned. generation defaults to 0.
     */
    @Nullable
    MediaCodec codec;
    AudioTrack audioTrack;

    boolean inputDone; // 入力が終了したか
    int generation = 0;
}
