package com.elvovia.ad;

/**
 * Priorities of a load request; see ResourceLoader.load for what each one starts.
 */
final class LoadPriority {
    static final int NONE = 0;
    static final int PLAY = 1;
    static final int WARM_UP = 2;
    static final int LOAD = 3;
    static final int PREFETCH = 4;
    static final int RELOAD = 5;

    private LoadPriority() {
    }
}
