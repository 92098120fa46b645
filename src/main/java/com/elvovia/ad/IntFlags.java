package com.elvovia.ad;

/**
 * Single-bit values that combine with OR, so FIRST | SECOND gives 3.
 */
final class IntFlags {
    public final static int FIRST = 0x1;
    public final static int SECOND = 0x2;

    private final static int[] VALUES = new int[] { FIRST, SECOND };
}
