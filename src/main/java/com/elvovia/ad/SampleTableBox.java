package com.elvovia.ad;

// 'stbl': the sample table boxes of a track.
final class SampleTableBox extends Box {
}
