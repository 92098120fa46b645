package com.elvovia.ad;

import java.nio.ByteBuffer;

/**
 * The AAC audio format of a movie: sample rate, channel count and the AudioSpecificConfig (csd-0).
 */
final class AacConfig {
    int sampleRate;
    int channelCount;
    ByteBuffer csd;

    AacConfig(int sampleRate, int channelCount, ByteBuffer csd) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.csd = csd;
    }
}
