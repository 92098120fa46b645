package com.elvovia.ad;

// 'stsd': the sample entries (avc1, mp4a).
final class SampleDescriptionBox extends Box {
}
