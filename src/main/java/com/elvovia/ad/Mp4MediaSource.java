package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaFormat;

@TargetApi(16)
/*pkg*/ final class Mp4MediaSource extends Mp4Demuxer implements SampleIndex, SampleExtractor {
    private MediaFormat videoFormat2;
    @Override
    public MediaFormat getFormat() {
        if (videoFormat2 == null && videoFormat != null) {
            videoFormat2 = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoFormat.width, videoFormat.height);
            videoFormat2.setByteBuffer("csd-0", videoFormat.sps);
            videoFormat2.setByteBuffer("csd-1", videoFormat.pps);
            videoFormat2.setInteger("profile", videoFormat.profile);
            videoFormat2.setInteger("level", videoFormat.level);
        }
        return videoFormat2;
    }

    private MediaFormat audioFormat2;
    @Override
    public MediaFormat getSecondaryFormat() {
        if (audioFormat2 == null && audioFormat != null) {
            audioFormat2 = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audioFormat.sampleRate, audioFormat.channelCount);
            audioFormat2.setByteBuffer("csd-0", audioFormat.csd);
        }
        return audioFormat2;
    }
    Mp4MediaSource(AdFileReader dataSource) {
        super(dataSource, new StringActionFactory());
    }
}
