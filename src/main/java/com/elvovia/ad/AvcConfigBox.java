package com.elvovia.ad;

// 'avcC': the H.264 decoder configuration, SPS and PPS without start codes.
final class AvcConfigBox extends Box {
    int profile;
    int level;
    byte[][] spsList;
    byte[][] ppsList;
}
