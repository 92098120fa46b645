/*
 * Runs a plain Runnable as one step in the decoder queue, ignoring the decoder it receives.
 */
package com.elvovia.ad;

final class AudioRunTask implements Consumer {
	final MediaCodecAudioThread owner;

	final Runnable task;

	AudioRunTask(final MediaCodecAudioThread owner, final Runnable task) {
		this.owner = owner;
		this.task = task;
	}

	@Override
	public final void accept(Object obj) {
		this.task.run();
	}
}
