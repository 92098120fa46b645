package com.elvovia.ad;

final class MediaCodecAudioThread$4$1$2 implements Consumer {
	final MediaCodecAudioThread$4$1 parent;

	MediaCodecAudioThread$4$1$2(final MediaCodecAudioThread$4$1 parent) {
		this.parent = parent;
	}

	@Override
	public final void accept(Object obj) {
		AudioDecoder audioDecoder = (AudioDecoder) obj;
		// Marks input as finished. The output loop tears down once the codec has no more output.
		audioDecoder.inputDone = true;
		this.parent.parent.callback.accept(audioDecoder);
	}
}
