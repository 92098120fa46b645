/*
 * Floor lookup in an ascending long array that returns the index of the last element not greater
 * than the key.
 */
package com.elvovia.ad;

/**
 * helper class to search a binary sorted array
 */

final class BinarySearch {
    /**
     * Returns -1 when the array is empty or the key is below x[0]. For example, with {10, 20, 30},
     * a key of 25 gives 1 and a key of 30 gives 2.
     */
    static int floorIndex(long[] x, long key) {
        final int len = x.length;
        if (len == 0) {
            return -1;
        }
        if (key < x[0]) {
            return -1;
        }
        if (key >= x[len - 1]) {
            return len - 1;
        }
        // The bounds checks above ensure x[p+1] exists, because the answer is always below len-1
        // here.
        int min = 0, max = len;
        int p = len / 2;
        for (; ; ) {
            if (x[p] <= key && key < x[p + 1]) {
                return p;
            }
            if (key < x[p]) {
                max = p;
            } else {
                min = p;
            }
            p = (max - min) / 2 + min;
        }
    }
}
