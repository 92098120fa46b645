/*
 * Ordered load levels, each with a fixed integer value from 1 to 4.
 */
package com.elvovia.ad;

enum BufferLevel {
    NEVER(1), INSUFFICIENT(2), ENOUGH(3), COMPLETE(4);

    final int value;

    BufferLevel(int value) {
        this.value = value;
    }
}
