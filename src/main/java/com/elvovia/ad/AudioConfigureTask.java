/*
 * Takes the shared AudioDecoder as its argument and leaves a started codec in its codec field for
 * the feed and drain tasks.
 */
package com.elvovia.ad;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * Creates, configures and starts a decoder for the format's MIME type. Exactly one of onError or
 * onReady runs.
 */
final class AudioConfigureTask implements Consumer {
    final MediaCodecAudioThread owner;
    final MediaFormat format;
    final Consumer onError;
    final Runnable onReady;

    @Override
    public final void accept(Object obj) {
        AudioDecoder audioDecoder = (AudioDecoder) obj;
        try {
            // If creation throws, the assignment never happens, so codec keeps its earlier value
            // while the error is reported.
            audioDecoder.codec = MediaCodec.createDecoderByType(format.getString("mime"));
        } catch (IOException e) {
            onError.accept(new ExtractorException("MediaCodec.createDecoderByType() failed for audio", e));
            return;
        }
        try {
            // No surface, no crypto and flags 0 configure a decoder whose output stays in buffers.
            // The codec is already stored, so on a configure or start failure audioDecoder.codec
            // still holds it when onError runs.
            audioDecoder.codec.configure(format, null, null, 0);
            audioDecoder.codec.start();
        } catch (Exception e) {
            onError.accept(new ExtractorException("Cannot configure AudioDecoder", e));
            return;
        }
        onReady.run();
    }

   AudioConfigureTask(final MediaCodecAudioThread owner, final MediaFormat format, final Consumer onError, final Runnable onReady) {
       this.owner = owner;
       this.format = format;
       this.onError = onError;
       this.onReady = onReady;
   }
}
