package com.elvovia.ad;

// 'trak': one track.
final class TrackBox extends Box {
}
