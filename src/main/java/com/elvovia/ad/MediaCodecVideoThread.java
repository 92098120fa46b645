/*
 * A HandlerQueue whose tasks all share one FrameQueue holding the decoder and the playback
 * position; tasks scheduled with addListener run against that state. It holds the sample source
 * and a SeekPointChecker for the video track, starts feed steps through feedInput, and converts
 * length-prefixed samples to start-code form in convertToAnnexB.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class MediaCodecVideoThread extends HandlerQueue<FrameQueue> {
    static final String TAG = "com.elvovia.ad.ez";

    interface StopCallback {
        void onResult(boolean ok);
    }

    MediaCodecVideoThread(@NonNull Thread.UncaughtExceptionHandler exceptionHandler,
                          @NonNull MediaCodecExtractor frameSource) {
        super("com.elvovia.ad.MediaCodecVideo", new FrameQueue(), exceptionHandler);

        this.frameSource = frameSource;

        this.seekPointChecker = new SeekPointChecker(frameSource, TrackKind.VIDEO);
    }

    @NonNull
    final MediaCodecExtractor frameSource;
    @NonNull
    final SeekPointChecker seekPointChecker;

    // queue a task that feeds input samples to the decoder.
    void feedInput(@NonNull Runnable onDone) {
        addListener(new FeedInputTask(this, onDone));
    }

    // replaces each 4-byte length prefix with an Annex B start code (00 00 00 01).
    static int convertToAnnexB(ByteBuffer inputBuffer, byte[] buf, int offset, int size) {
        // Example: bytes 00 00 00 03 AA BB CC are written as 00 00 00 01 AA BB CC, and the method
        // returns 7.
        ByteBuffer wbuf = ByteBuffer.wrap(buf, offset, size);

        ((Buffer) inputBuffer).rewind();

        while (wbuf.remaining() >= 4) {
            int sample_size = wbuf.getInt();

            // Stops at a negative or overrunning length, or when the start code and payload would
            // not fit in inputBuffer; units copied before that stay in place.
            if (sample_size < 0 || sample_size > wbuf.remaining()
                    || inputBuffer.remaining() < 4
                    || sample_size > inputBuffer.remaining() - 4) {
                break;
            }

            inputBuffer.put(new byte[]{0, 0, 0, 1});
            inputBuffer.put(wbuf.array(), wbuf.position(), sample_size);

            ((Buffer) wbuf).position(wbuf.position() + sample_size);
        }

        int bytes_written = inputBuffer.position();

        ((Buffer) inputBuffer).position(0);
        ((Buffer) inputBuffer).limit(bytes_written);

        return bytes_written;
    }
}
