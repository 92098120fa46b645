package com.elvovia.ad;

/**
 * Runs the task as a step on the audio queue and ignores the decoder state.
 */
final class MediaCodecAudioThread$3 implements Consumer {
	final MediaCodecAudioThread owner;

	final Runnable task;

	MediaCodecAudioThread$3(final MediaCodecAudioThread owner, final Runnable task) {
		this.owner = owner;
		this.task = task;
	}

	@Override
	public final void accept(Object obj) {
		this.task.run();
	}
}
