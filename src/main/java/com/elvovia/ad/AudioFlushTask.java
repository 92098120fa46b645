/*
 * Flushes the codec if one exists and bumps generation, so samples requested earlier are dropped
 * when they arrive; task runs even when there is no codec.
 */
package com.elvovia.ad;

final class AudioFlushTask implements Consumer {
	final MediaCodecAudioThread owner;

	final Runnable task;

	AudioFlushTask(final MediaCodecAudioThread owner, final Runnable task) {
		this.owner = owner;
		this.task = task;
	}

	@Override
	public final void accept(Object obj) {
		AudioDecoder audioDecoder = (AudioDecoder) obj;
		if (audioDecoder.codec != null) {
			audioDecoder.codec.flush();
			audioDecoder.generation++;
		}
		this.task.run();
	}
}
