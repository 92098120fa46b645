package com.elvovia.ad;

/**
 * States of the Moat analytics start, as MoatAnalyticsBridge.getStatus reports them.
 */
final class MoatStatus {
    static final int UNINITIALIZED = 0;
    static final int STARTING = 1;
    static final int STARTED = 2;
    static final int DISABLED = 3;
    static final int UNAVAILABLE = 4;

    private MoatStatus() {
    }
}
