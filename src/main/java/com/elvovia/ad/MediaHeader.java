package com.elvovia.ad;

// 'mdhd' (the media header, found in mdia): the time scale of the track's sample times.
final class MediaHeader extends Box {
    long timescale;
}
