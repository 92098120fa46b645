/*
 * Fills codec input, one buffer per step. It reserves a free input buffer and asks the extractor
 * for a sample. AudioSampleCallback later queues that sample and, with this task as feeder, calls
 * accept again, so input is filled until no buffer is free. Then, or when the codec is gone,
 * callback runs; that is the output step from feedOutput.
 */
package com.elvovia.ad;

import android.media.MediaCodec;

final class AudioFeedInputTask implements Consumer {
	final MediaCodecAudioThread owner;

	final Consumer callback;

	AudioFeedInputTask(MediaCodecAudioThread owner, final Consumer callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public final void accept(Object obj) {
		final AudioDecoder audioDecoder = (AudioDecoder) obj;

		if (audioDecoder.codec == null) {
			this.callback.accept(audioDecoder);
			return;
		}

		final int inputBufferIndex = audioDecoder.codec.dequeueInputBuffer(0L);
		// The generation is captured now. A flush before the sample arrives changes generation,
		// and the sample is then dropped.
		final int generation = audioDecoder.generation;

		if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			this.callback.accept(audioDecoder);
		} else {
			final MediaCodecExtractor sampleSource = this.owner.sampleSource;
			final AudioSampleCallback sampleCallback = new AudioSampleCallback(this, generation, inputBufferIndex, this);
			sampleSource.addListener(new ReadSamplesCallback(sampleSource, sampleCallback));
		}
	}
}
