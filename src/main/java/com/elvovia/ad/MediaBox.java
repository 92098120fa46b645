package com.elvovia.ad;

// 'mdia': a track's media, holding mdhd, hdlr and minf.
final class MediaBox extends Box {
}
