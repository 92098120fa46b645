/*
 * Starts the output loop only when a codec exists and no track exists yet; while a track is
 * present the call does nothing.
 */
package com.elvovia.ad;

final class AudioStartOutputTask implements Consumer {

	 final MediaCodecAudioThread owner;

	AudioStartOutputTask(final MediaCodecAudioThread owner) {
		this.owner = owner;
	}

	@Override
	public final void accept(Object obj) {
		final AudioDecoder audioDecoder = (AudioDecoder) obj;
		if (audioDecoder.codec != null && audioDecoder.audioTrack == null) {
			MediaCodecAudioThread.feedOutput(this.owner, false);
		}
	}

}
