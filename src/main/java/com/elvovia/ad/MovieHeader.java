package com.elvovia.ad;

// 'mvhd': the movie's time scale and duration.
final class MovieHeader extends Box {
    long timescale;
    long duration;
}
