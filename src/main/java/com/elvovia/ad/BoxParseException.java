package com.elvovia.ad;

// A movie box that can't be read.
final class BoxParseException extends Exception {
    BoxParseException(String message) {
        super(message);
    }
}
