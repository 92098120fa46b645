package com.elvovia.ad;

import android.media.MediaCodec;

final class AudioEndOfStreamTask implements Consumer {
	final AudioSampleCallback parent;

	AudioEndOfStreamTask(final AudioSampleCallback parent) {
		this.parent = parent;
	}

	@Override
	public final void accept(Object obj) {
		AudioDecoder audioDecoder = (AudioDecoder) obj;
		// Marks input as finished and queues the end of stream once, in the buffer taken for this
		// sample, unless the codec is gone or was flushed since. The output loop tears down when
		// the codec hands the end of stream back.
		if (audioDecoder.codec != null && audioDecoder.generation == this.parent.generation && !audioDecoder.inputDone) {
			audioDecoder.codec.queueInputBuffer(this.parent.bufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			audioDecoder.inputDone = true;
		}
		this.parent.parent.callback.accept(audioDecoder);
	}
}
