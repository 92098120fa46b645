package com.elvovia.ad;

/**
 * How much of an ad's files an AdLoader fetches: PARTIAL the bytes each link requires, FULL all.
 */
final class LoadMode {
    public final static int PARTIAL = 0x1;
    public final static int FULL = 0x2;

    private final static int[] VALUES = new int[] { PARTIAL, FULL };
}
