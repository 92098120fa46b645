/*
 * Queues one sample read by the extractor into the codec input buffer reserved for it, with its
 * time and flags, then hands control back to the feeder for the next buffer.
 */
package com.elvovia.ad;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class AudioQueueSampleTask implements Consumer {

	final AudioSampleCallback parent;

	final byte[] bytes;
	final int offset;
	final int length;
	final long timeUs;
	final int flags;

	AudioQueueSampleTask(final AudioSampleCallback parent, final byte[] bytes,
										    final int offset, final int length,
										    final long timeUs, final int flags)
	{
		this.parent = parent;

		this.bytes = bytes;
		this.offset = offset;
		this.length = length;
		this.timeUs = timeUs;
		this.flags = flags;
	}

	@Override
	public final void accept(Object obj) {
		final AudioDecoder audioDecoder = (AudioDecoder) obj;
		// A released codec, or a flush since the buffer was reserved, makes the index stale, so
		// the sample is dropped and the output step runs.
		if (audioDecoder.codec == null || audioDecoder.generation != this.parent.generation) {
			this.parent.parent.callback.accept(audioDecoder);
		} else {
			final ByteBuffer byteBuffer = audioDecoder.codec.getInputBuffers()[this.parent.bufferIndex];
			((Buffer) byteBuffer).rewind();
			byteBuffer.put(this.bytes, this.offset, this.length);
			((Buffer) byteBuffer).rewind();
			audioDecoder.codec.queueInputBuffer(this.parent.bufferIndex, 0, this.length, this.timeUs, this.flags);
			this.parent.feeder.accept(audioDecoder);
		}
	}
}
