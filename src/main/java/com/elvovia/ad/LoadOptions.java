package com.elvovia.ad;

/**
 * What a session asks of ResourceLoader at each step: loading the ad wants it loaded, playing it
 * wants it fully, and closing or completing it only keeps the listener.
 */
abstract class LoadOptions {
    abstract int getPriority();

    static final class PreparedEvent extends LoadOptions {
        @Override
        final int getPriority() {
            return LoadPriority.LOAD;
        }
    }

    static final class ProgressEvent extends LoadOptions {
        final int position;

        ProgressEvent(int position) {
            this.position = position;
        }

        @Override
        final int getPriority() {
            return LoadPriority.PLAY;
        }
    }

    static final class CloseEvent extends LoadOptions {
        @Override
        final int getPriority() {
            return LoadPriority.NONE;
        }
    }

    static final class CompleteEvent extends LoadOptions {
        @Override
        final int getPriority() {
            return LoadPriority.NONE;
        }
    }
}
