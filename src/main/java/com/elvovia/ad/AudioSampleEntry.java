package com.elvovia.ad;

// 'mp4a': an AAC audio sample entry; its children hold esds.
final class AudioSampleEntry extends Box {
    int channelCount;
    int sampleRate;
}
