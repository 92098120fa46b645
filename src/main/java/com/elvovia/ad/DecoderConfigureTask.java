/*
 * Creates and starts the video decoder on the decoder thread: it picks a MediaCodec by the
 * format's MIME type, configures it to render onto the given surface and starts it. Either failure
 * is wrapped in an ExtractorException, handed to errorConsumer, and ends the task, so onConfigured
 * runs only after a successful start.
 */
package com.elvovia.ad;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.support.annotation.NonNull;
import android.view.Surface;

import java.io.IOException;

// tasks to run on decoder thread.
// initialize decoder.
final class DecoderConfigureTask implements Consumer<FrameQueue> {
    private final Surface surface;
    private final MediaCodecVideoThread owner;
    private final MediaFormat format;
    private final Consumer<? super ExtractorException> errorConsumer;
    private final Runnable onConfigured;

    DecoderConfigureTask(
            MediaCodecVideoThread owner, MediaFormat format, @NonNull Consumer<? super ExtractorException> errorConsumer,
            Surface surface, Runnable onConfigured) {
        this.owner = owner;
        this.format = format;
        this.errorConsumer = errorConsumer;
        this.surface = surface;
        this.onConfigured = onConfigured;
    }

    @Override
    public final void accept(FrameQueue queue) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        // Cleared for the new decoder; DrainOutputTask sets it again once it renders a frame.
        queue.frameRendered = false;

        // create decoder.
        try {
            queue.codec = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            errorConsumer.accept(new ExtractorException("MediaCodec.createDecoderByType() failed for video", e));
            return;
        }
        // configure with given surface.
        try {
            // Passing null as the crypto object and 0 as flags configures a plain decoder rather
            // than an encoder.
            queue.codec.configure(format, surface, null, 0);
            queue.codec.start();
        } catch (Exception e) {
            errorConsumer.accept(
                    new ExtractorException("Cannot configure VideoDecoder " + surface, e));
            return;
        }
        onConfigured.run();
    }
}
