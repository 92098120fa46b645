/*
 * Immutable holder of two values, created only through the static of() factory.
 */
package com.elvovia.ad;

final class Pair<T1, T2> {
    final T1 first;
    final T2 second;

    private Pair(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }

    static <T1, T2> Pair<T1, T2> of(T1 first, T2 second) {
        return new Pair<T1, T2>(first, second);
    }
}
