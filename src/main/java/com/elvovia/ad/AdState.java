/*
 * Four states, each carrying a rank from 0 to 3 in value.
 */
package com.elvovia.ad;

enum AdState {
    ZERO(0),
    WARMING_UP(1),
    LOADED(2),
    PLAYING(3);

    // 状態の序列
    final int value;

    private AdState(int rank) {
        this.value = rank;
    }
}
