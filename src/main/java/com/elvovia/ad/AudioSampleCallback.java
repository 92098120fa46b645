/*
 * Turns the extractor's sample and end-of-stream callbacks into tasks on the audio queue. Each
 * task carries the generation and input buffer index captured when the buffer was reserved, so
 * stale samples can be told apart.
 */
package com.elvovia.ad;

final class AudioSampleCallback implements SampleCallback {
	final AudioFeedInputTask parent;

	final int generation;
	final int bufferIndex;

	final Consumer feeder;

	AudioSampleCallback(final AudioFeedInputTask parent, final int generation, final int bufferIndex, final Consumer feeder) {
		this.parent = parent;
		this.generation = generation;
		this.bufferIndex = bufferIndex;
		this.feeder = feeder;
	}

	@Override
	public final void onData(final byte[] bytes, final int off, final int len, final long pTimeUs, final int flags) {
		this.parent.owner.addListener(new AudioQueueSampleTask(this, bytes, off, len, pTimeUs, flags));
	}

	@Override
	public final void onEndOfStream() {
		this.parent.owner.addListener(new AudioEndOfStreamTask(this));
	}
}
