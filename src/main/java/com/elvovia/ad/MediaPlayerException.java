/*
 * Carries the what and extra codes of a platform MediaPlayer error as an ExtractorException, with
 * both in the message.
 */
package com.elvovia.ad;

final class MediaPlayerException extends ExtractorException {
    final int what;
    final int extra;

    public MediaPlayerException(int what, int extra) {
        super("what=" + what + ", extra=" + extra, null);
        this.what = what;
        this.extra = extra;
    }
}
