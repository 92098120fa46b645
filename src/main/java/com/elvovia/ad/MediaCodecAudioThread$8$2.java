package com.elvovia.ad;

final class MediaCodecAudioThread$8$2 implements Consumer {

	final MediaCodecAudioThread$8 parent;

	final boolean reset;

	MediaCodecAudioThread$8$2(final MediaCodecAudioThread$8 parent, final boolean reset) {
		this.parent = parent;
		this.reset = reset;
	}

	@Override
	public final void accept(final Object obj) {
		// Reschedules output. Once a track has been created, drain stays true, so later rounds
		// stop rather than build a new track.
		MediaCodecAudioThread.feedOutput(this.parent.owner, this.parent.drain || this.reset);
	}
}
