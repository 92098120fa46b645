package com.elvovia.ad;

// 'hdlr': the track's handler type, 'vide' or 'soun'.
final class HandlerBox extends Box {
    final byte[] handlerType = new byte[4];
}
