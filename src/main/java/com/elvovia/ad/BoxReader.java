package com.elvovia.ad;

/**
 * State of Mp4Demuxer.readUntilEnd's walk over the top-level boxes of one contiguous run of the file,
 * held in queue from its first byte. bytesNeeded tells why the walk stopped: more than 0 bytes are
 * missing, -1 a parse error, -2 the current box runs past the data held (skip it), -3 moov is read.
 */
final class BoxReader {
    static final class State {
        static final int READ_SIZE = 0;
        static final int READ_TYPE = 1;
        static final int READ_LARGE_SIZE = 2;
        static final int READ_USER_TYPE = 3;
        static final int READ_BODY = 4;
    }

    final ActionFactory loggerFactory;
    final ByteQueue queue = new ByteQueue();
    int state = State.READ_SIZE;
    long headerSize;
    long boxSize;
    int bytesNeeded;
    final byte[] boxType = new byte[4];
    final byte[] userType = new byte[16];
    MovieBox movieBox;

    BoxReader(ActionFactory loggerFactory) {
        this.loggerFactory = loggerFactory;
    }

    /**
     * What to read once the data held is walked, counted from its end: null after a parse error;
     * start 0 to read end more bytes into this reader; else the header of the next box, which
     * begins start bytes on, for a new reader.
     */
    TimeRange readNext() {
        if (bytesNeeded == -1) {
            return null;
        }
        if (bytesNeeded == -2) {
            long next = queue.position() + boxSize - headerSize - queue.length;
            return new TimeRange(next, next + 8);
        }
        return new TimeRange(0, bytesNeeded);
    }
}
