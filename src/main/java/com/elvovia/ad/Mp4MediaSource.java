/*
 * Adds Android MediaFormat builders on top of the demuxer, turning its parsed AVC and AAC configs
 * into decoder formats. Each format is built on first request and cached; before parsing it
 * returns null without caching, so a later call builds it.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaFormat;

@TargetApi(16)
/*pkg*/ final class Mp4MediaSource extends Mp4Demuxer implements SampleIndex, SampleExtractor {
    private MediaFormat videoMediaFormat;
    @Override
    public MediaFormat getFormat() {
        if (videoMediaFormat == null && videoFormat != null) {
            videoMediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoFormat.width, videoFormat.height);
            // csd-0 and csd-1 carry the start-code-prefixed SPS and PPS buffers prepared by the
            // demuxer.
            videoMediaFormat.setByteBuffer("csd-0", videoFormat.sps);
            videoMediaFormat.setByteBuffer("csd-1", videoFormat.pps);
            videoMediaFormat.setInteger("profile", videoFormat.profile);
            videoMediaFormat.setInteger("level", videoFormat.level);
        }
        return videoMediaFormat;
    }

    private MediaFormat audioMediaFormat;
    @Override
    public MediaFormat getSecondaryFormat() {
        if (audioMediaFormat == null && audioFormat != null) {
            audioMediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audioFormat.sampleRate, audioFormat.channelCount);
            audioMediaFormat.setByteBuffer("csd-0", audioFormat.csd);
        }
        return audioMediaFormat;
    }
    Mp4MediaSource(AdFileReader dataSource) {
        // Logs through a StringActionFactory.
        super(dataSource, new StringActionFactory());
    }
}
