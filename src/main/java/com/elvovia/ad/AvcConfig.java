package com.elvovia.ad;

import java.nio.ByteBuffer;

// The H.264 video format of a movie: SPS and PPS with start codes (csd-0, csd-1), profile and level from avcC.
final class AvcConfig {
    final int width;
    final int height;
    final ByteBuffer sps;
    final ByteBuffer pps;
    final int profile;
    final int level;

    AvcConfig(int width, int height, ByteBuffer sps, ByteBuffer pps, int profile, int level) {
        this.width = width;
        this.height = height;
        this.sps = sps;
        this.pps = pps;
        this.profile = profile;
        this.level = level;
    }
}
