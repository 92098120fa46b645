/*
 * Stops and releases the track and then the codec, nulling each so later steps see them gone, and
 * then runs task; each part is skipped if already null.
 */
package com.elvovia.ad;

final class AudioReleaseTask implements Consumer {
	final MediaCodecAudioThread owner;
	final Runnable task;

	AudioReleaseTask(final MediaCodecAudioThread owner, final Runnable task) {
		this.owner = owner;
		this.task = task;
	}

	@Override
	public final void accept(Object obj) {
		AudioDecoder audioDecoder = (AudioDecoder) obj;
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
		this.task.run();
	}
}
