/*
 * Ends playback when the output loop reaches end of stream: it stops and releases the track, then
 * the codec, and nulls both. It runs no follow-up task, so the loop ends.
 */
package com.elvovia.ad;

final class AudioStopAndReleaseTask implements Consumer {

	final AudioDrainOutputTask parent;

	AudioStopAndReleaseTask(final AudioDrainOutputTask parent) {
		this.parent = parent;
	}

	@Override
	public final void accept(final Object obj) {
		final AudioDecoder audioDecoder = (AudioDecoder) obj;
		if (audioDecoder.audioTrack != null) {
			audioDecoder.audioTrack.stop();
			audioDecoder.audioTrack.release();
			audioDecoder.audioTrack = null;
		}
		if (audioDecoder.codec != null) {
			audioDecoder.codec.stop();
			audioDecoder.codec.release();
			audioDecoder.codec = null;
		}
	}
}
