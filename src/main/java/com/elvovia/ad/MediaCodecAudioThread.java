package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;

/**
 * Audio decoding runs as steps on this handler queue, and each step receives the AudioDecoder
 * created in the constructor. MediaCodec needs API 16.
 */
@TargetApi(16)
class MediaCodecAudioThread extends HandlerQueue<AudioDecoder> {

    static final String TAG = "com.elvovia.ad.ak";
    final MediaCodecExtractor sampleSource;

    // Queues the next step that moves decoded audio from the codec to the AudioTrack.
    static void feedOutput(MediaCodecAudioThread thread, boolean drain) {
        thread.feedInput(new AudioDrainOutputTask(thread, drain));
    }

    // Replaces the AudioTrack with one that matches the codec's current output format.
    static void recreateAudioTrack(AudioDecoder audioDecoder) {
        // The old track is stopped and released first, so a decoder never holds two tracks at
        // once.
        if (audioDecoder.audioTrack != null) {
            audioDecoder.audioTrack.stop();
            audioDecoder.audioTrack.release();
            audioDecoder.audioTrack = null;
        }

        final MediaFormat mediaFormat = audioDecoder.codec.getOutputFormat();
        // Without a pcm-encoding key (always before API 24), 16-bit PCM (ENCODING_PCM_16BIT, 2) is
        // assumed.
        final int pcmencoding = Build.VERSION.SDK_INT >= 24 && mediaFormat.containsKey("pcm-encoding") ? mediaFormat.getInteger("pcm-encoding") : AudioFormat.ENCODING_PCM_16BIT;
        final int channelcount = mediaFormat.getInteger("channel-count");
        // One channel maps to CHANNEL_OUT_MONO (4) and two to CHANNEL_OUT_STEREO (12). Any other
        // count falls back to mono.
        final int channelconfig = channelcount == 1 ? AudioFormat.CHANNEL_OUT_MONO : channelcount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        final int samplerate = mediaFormat.getInteger("sample-rate");
        final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                samplerate, channelconfig, pcmencoding,
                AudioTrack.getMinBufferSize(samplerate, channelconfig, pcmencoding),
                AudioTrack.MODE_STREAM);
        audioDecoder.audioTrack = audioTrack;
        audioDecoder.audioTrack.play();
    }

    MediaCodecAudioThread(
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
            MediaCodecExtractor sampleSource) {
        super("com.elvovia.ad.MediaCodecAudio", new AudioDecoder(), uncaughtExceptionHandler);
        this.sampleSource = sampleSource;
    }

    /**
     * The input loop keeps feeding the codec. It calls callback when it stops: no codec, no free
     * input buffer, a stale sample, or end of stream.
     */
    final void feedInput(Consumer<AudioDecoder> callback) {
        addListener(new AudioFeedInputTask(this, callback));
    }

    final void flush(final Runnable task) {
        // Posted at the front so the flush runs ahead of feeding steps that are already queued.
        postAtFront(new FlushConsumer(task));
    }

    private static final class FlushConsumer implements Consumer<AudioDecoder> {
            private final Runnable task;

            FlushConsumer(Runnable task) {
                this.task = task;
            }

            @Override
            public void accept(AudioDecoder audioDecoder) {
                if (audioDecoder.audioTrack != null) {
                    audioDecoder.audioTrack.stop();
                    audioDecoder.audioTrack.release();
                    audioDecoder.audioTrack = null;
                }

                if (audioDecoder.codec != null) {
                    audioDecoder.codec.flush();
                    // Bumping generation makes samples requested before the flush get dropped on
                    // arrival, because their generation no longer matches.
                    ++audioDecoder.generation;
                    // A flushed codec takes input again, up to its own end of stream.
                    audioDecoder.inputDone = false;
                }
                task.run();
            }
    }
}
