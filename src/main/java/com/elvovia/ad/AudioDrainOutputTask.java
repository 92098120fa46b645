/*
 * One step of the audio output loop, run with the decoder on the audio queue. It makes sure an
 * AudioTrack exists, takes one decoded buffer from the codec without waiting, copies its PCM bytes
 * into the track, and tears both down at end of stream. Unless it stopped, it queues
 * AudioNextOutputTask, which calls feedOutput for the next step, so input feeding and output
 * draining alternate.
 */
package com.elvovia.ad;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class AudioDrainOutputTask implements Consumer {

	final MediaCodecAudioThread owner;

	final boolean drain;

	AudioDrainOutputTask(final MediaCodecAudioThread owner, final boolean drain) {
		this.owner = owner;
		this.drain = drain;
	}

	@Override
	public final void accept(final Object obj) {

		final AudioDecoder audioDecoder = (AudioDecoder) obj;

		// No codec means it was already released, and returning without rescheduling ends the
		// loop.
		if (audioDecoder.codec == null) {
			return;
		}

		boolean isTrackStarted = false;

		if (audioDecoder.audioTrack == null) {

			// In drain mode a missing track is not rebuilt, and the loop stops here.
			if (this.drain) {
				return;
			}

			MediaCodecAudioThread.recreateAudioTrack(audioDecoder);
			// isTrackStarted is passed on as reset, which puts the following steps into drain
			// mode.
			isTrackStarted = true;
		}

		final Consumer stopAndRelease = new AudioStopAndReleaseTask(this);

		final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		// A timeout of 0 returns at once, and negative results are INFO_ codes.
		final int dequeueOutputBuffer = audioDecoder.codec.dequeueOutputBuffer(bufferInfo, 0L);
		if (dequeueOutputBuffer >= 0) {
			if (audioDecoder.audioTrack != null) {
				// An empty output buffer, like the end-of-stream buffer, ends the stream and releases
				// both track and codec. No output yet (-1) only means the codec is still decoding.
				if (bufferInfo.size <= 0) {
					stopAndRelease.accept(audioDecoder);
					return;
				}
				final ByteBuffer byteBuffer = audioDecoder.codec.getOutputBuffers()[dequeueOutputBuffer];
				((Buffer) byteBuffer).position(bufferInfo.offset);
				final byte[] dst = new byte[bufferInfo.size];
				byteBuffer.get(dst, 0, bufferInfo.size);
				audioDecoder.audioTrack.write(dst, 0, bufferInfo.size);
				audioDecoder.codec.releaseOutputBuffer(dequeueOutputBuffer, false);
				// The end-of-stream buffer may carry the last samples: they are written first.
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					stopAndRelease.accept(audioDecoder);
					return;
				}
			}
		} else if (dequeueOutputBuffer != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			if (dequeueOutputBuffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaCodecAudioThread.recreateAudioTrack(audioDecoder);
				isTrackStarted = true;
			}
		}
		owner.addListener(new AudioNextOutputTask(this, isTrackStarted));
	}
}
