/*
 * Display mode with a fixed integer code: 0 normal, 1 full screen.
 */
package com.elvovia.ad;

enum ScreenMode {
    NORMAL(0), FULL_SCREEN(1);

    final int code;

    ScreenMode(int code) {
        this.code = code;
    }
}
