package com.elvovia.ad;

// 'moov': the movie, holding mvhd and the tracks.
final class MovieBox extends Box {
}
