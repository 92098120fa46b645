/*
 * Schedules the next output step. Drain mode carries over, and it is switched on once the previous
 * step has created a track.
 */
package com.elvovia.ad;

final class AudioNextOutputTask implements Consumer {

	final AudioDrainOutputTask parent;

	final boolean reset;

	AudioNextOutputTask(final AudioDrainOutputTask parent, final boolean reset) {
		this.parent = parent;
		this.reset = reset;
	}

	@Override
	public final void accept(final Object obj) {
		MediaCodecAudioThread.feedOutput(this.parent.owner, this.parent.drain || this.reset);
	}
}
